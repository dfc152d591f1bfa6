package app.render;

/**
 * 由 MemoryBuffer 进行管理的对象。
 *
 *
 */
public interface ManagedBlock {

    /**
     * Amount charged to MemoryBuffer.used. It must not change while the block is held.
     */
    int size();

    boolean isEvictable();

    // 释放所占用的数据
    void dispose();

}
