/*
 * Plain mutable holder: ten public fields and no methods, so callers set and read them directly.
 */
package model;

public final class ViewState {
    public ViewListener listener;
    public int level;
    public Integer optionalCount;
    public String label;
    public ViewMode mode;
    public ViewHandler handler;
    public ViewLazy lazy;
    public boolean enabled;
    public int count;
    public float ratio;
}
