package app.font;

import java.util.List;

import java.util.Arrays;

/**
 * Factory class for creating lists of a single object.
 */
public abstract class ObjectListFactory {
    /**
     * Returns a list containing only the given object.
     *
     * @param object the object to include in the list
     * @return a List containing only the given object
     */
    public static List asSingletonList(Object object) {
        // The array always has one element, so a null argument becomes a null element, not a null
        // array.
        return Arrays.asList(new Object[]{object});
    }
}
