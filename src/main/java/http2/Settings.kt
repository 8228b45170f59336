/*
 * Stores up to COUNT (10) HTTP/2 setting values by numeric id. A bitmask records which ids were
 * explicitly set, so a getter can tell an unset id from a stored zero. Each typed getter checks
 * that bit and falls back to its own default when the bit is clear. set stores a value and marks
 * its bit, and merge copies only the marked entries of another instance over this one.
 */
package http2

/**
 * HTTP/2 SETTINGS 帧的设置数据，按设置 ID 索引。
 */
class Settings {
    /**
     * Bit i is 1 once id i has been set. For example, set(7, 32768) adds 1 shl 7 = 128 to this
     * mask; after that, getInitialWindowSize returns 32768 and size() counts 1.
     */
    private var presentFlags//值为1的最低有效位的集合以及响应于设置的相应设置ID
            = 0
    private val values = IntArray(COUNT)//值的数组，标志中每个有效的IDs值都使用 索引ID

    /**
     * 获取设置的值，如果未设置值，则返回0。
     */
    fun getValue(id: Int):Int {
        // There is no presence check here: an id that was never set returns the array's initial 0.
        return values[id]
    }

    /**
     * 获取HPACK的Header表大小，未设置时返回-1。
     */
    fun getHeaderTableSize():Int {
        return if (presentFlags and (1 shl ID_HEADER_TABLE_SIZE) != 0)
            values[ID_HEADER_TABLE_SIZE]
        else
            -1
    }

    /**
     * 获取初始窗口尺寸，未设置时返回[DEFAULT_INITIAL_WINDOW_SIZE]。
     */
    fun getInitialWindowSize():Int {
        return if (presentFlags and (1 shl ID_INITIAL_WINDOW_SIZE) != 0)
            values[ID_INITIAL_WINDOW_SIZE]
        else
            DEFAULT_INITIAL_WINDOW_SIZE
    }

    /**
     * 获取服务器允许的最大并发流数。如果未设置，则返回最大整数值。
     */
    fun getMaxConcurrentStreams():Int {
        return if (presentFlags and (1 shl ID_MAX_CONCURRENT_STREAMS) != 0)
            values[ID_MAX_CONCURRENT_STREAMS]
        else
            Integer.MAX_VALUE
    }

    /**
     * 返回此端点为单个帧接收的最大长度。未设置时返回[defaultValue]。
     */
    fun getMaxFrameSize(defaultValue:Int):Int {
        return if (presentFlags and (1 shl ID_MAX_FRAME_SIZE) != 0)
            values[ID_MAX_FRAME_SIZE]
        else defaultValue
    }

    /**
     * 如果设置了[id]的值，则返回true，false否则。
     */
    fun isSet(id: Int):Boolean {
        return presentFlags and (1 shl id) != 0
    }

    /**
     * 将另一个设置合并到此设置，覆盖任何已设置的IDs。
     */
    fun merge(other:Settings) {
        for (i in 0 until COUNT) {
            if (!other.isSet(i)) continue
            set(i, other.getValue(i))
        }
    }

    /**
     * 将[id]的值设为[value]。
     * 设置后该ID被视为已设置，[getValue]返回该值；超出范围的[id]被忽略。
     */
    operator fun set(id:Int, value:Int):Settings {
        if (id in 0..values.size-1){
            presentFlags = presentFlags or (1 shl id)
            values[id] = value
        }
        return this
    }

    /**
     * 返回已设置的值的数量。
     */
    fun size():Int {
        return Integer.bitCount(presentFlags)
    }

    companion object {
        const val COUNT = 10
        const val ID_HEADER_TABLE_SIZE = 1
        const val ID_MAX_CONCURRENT_STREAMS = 4
        const val ID_MAX_FRAME_SIZE = 5
        const val ID_INITIAL_WINDOW_SIZE = 7
        const val DEFAULT_INITIAL_WINDOW_SIZE = 65535
    }
}
