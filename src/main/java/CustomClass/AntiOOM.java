package CustomClass;

/**
 * 防漏接口
 *
 */
public interface AntiOOM {
    /**
     * 释放所有位图的持有
     */
    public void recycleAll();

    /**
     * 释放看不到图片
     */
    public void recycleInvisiable();

    /**
     * 强制清理持有，建议清理持有，等待GC
     */
    public void releaseMemory();
}
