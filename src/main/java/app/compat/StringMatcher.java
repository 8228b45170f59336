/*
 * Matches dot-separated names against masks whose segments compare case-insensitively, with "*"
 * standing for any single segment. Masks and names are split and reversed, so matching starts from
 * the last segment. Matchers is the entry point: a null input gives the shared NeverMatcher, one
 * mask gives a DotMaskMatcher, and an array gives an AnyOfMatcher holding one DotMaskMatcher for
 * each mask.
 */
package app.compat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface StringMatcher {

    boolean matches(String fqn);

    class DotMaskMatcher implements StringMatcher {

        private final List parts;

        private DotMaskMatcher(List list) {
            if (list == null) {
                throw new IllegalArgumentException("Mask parts can not be null");
            }
            this.parts = list;
        }

        /**
         * A null mask makes splitReversed throw IllegalArgumentException; Matchers.forMask avoids
         * that by returning NONE for null.
         */
        static DotMaskMatcher fromMask(String str) {
            List lst = MatcherUtils.splitReversed(str);
            return new DotMaskMatcher(lst);
        }

        @Override
        public boolean matches(String fqn) {
            // A null name is rejected here, before splitReversed would throw.
            if (fqn == null) {
                return false;
            }
            List globParts = MatcherUtils.splitReversed(fqn);
            int globPartsCnt = globParts.size();
            int maskPartsCnt = parts.size();
            // A one-segment mask checks only the name's last segment, so "Foo" matches "a.b.foo".
            // A longer mask needs exactly as many segments, so "*.Foo" matches "b.foo" but not
            // "a.b.foo".
            boolean globAllPartsRequired = maskPartsCnt > 1;
            if (globAllPartsRequired && maskPartsCnt != globPartsCnt) {
                return false;
            }
            int len = Math.min(globPartsCnt, maskPartsCnt);
            for (int i = 0; i < len; i++) {
                String maskSegment = (String) parts.get(i);
                String globSegment = (String) globParts.get(i);
                if (!MatcherUtils.matchSegment(maskSegment, globSegment)) {
                    return false;
                }
            }
            return true;
        }
    }

    class AnyOfMatcher implements StringMatcher {

        private final List matchers;

        AnyOfMatcher(List list) {
            this.matchers = list;
        }

        static AnyOfMatcher of(String... maskArr) {
            List matcherList = new ArrayList();
            for (String msk : maskArr) {
                matcherList.add(DotMaskMatcher.fromMask(msk));
            }
            return new AnyOfMatcher(matcherList);
        }

        @Override
        public boolean matches(String fqn) {
            // Returns on the first matcher that accepts; an empty mask array gives a matcher that
            // never matches.
            for (StringMatcher matcher : (List<StringMatcher>) matchers) {
                if (matcher.matches(fqn)) {
                    return true;
                }
            }
            return false;
        }
    }

    class NeverMatcher implements StringMatcher {

        @Override
        public boolean matches(String fqn) {
            return false;
        }
    }

    abstract class MatcherUtils {
        static boolean matchSegment(String maskSegment, String fqnSegment) {
            // A null mask segment never matches; "*" matches anything, even a null segment;
            // otherwise both sides are upper-cased and compared.
            return maskSegment == null ? false :
                        "*".equals(maskSegment) ? true :
                                fqnSegment == null ? false :
                                        maskSegment.toUpperCase().equals(fqnSegment.toUpperCase());
        }

        static List splitReversed(String str) {
            if (str == null) {
                throw new IllegalArgumentException("Can not split null argument");
            }
            String[] parts = str.split("\\.");
            // Arrays.asList gives a fixed-size list backed by the array, which Collections.reverse
            // can still reorder in place because it only sets elements.
            List list = Arrays.asList(parts);
            Collections.reverse(list);
            return list;
        }
    }

    abstract class Matchers {

        /**
         * One shared NeverMatcher instance is returned for every null input.
         */
        private static StringMatcher NONE = new NeverMatcher();

        public static StringMatcher forMask(String mask) {
            return mask == null ? NONE : DotMaskMatcher.fromMask(mask);
        }

        public static StringMatcher forMasks(String[] masks) {
            return masks == null ? NONE : AnyOfMatcher.of(masks);
        }
    }
}
