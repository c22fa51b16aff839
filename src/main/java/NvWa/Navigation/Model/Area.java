/*
 * Abstract base for regions that report whether a given Line crosses them.
 */
package NvWa.Navigation.Model;

/**
 * 所有区域的基类
 *
 */
public abstract class Area {
    public abstract boolean hasNode(Line line);
}
