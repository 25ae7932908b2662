package com.welrovan.smart.android;

/**
 * Where a drag started (the launcher's app grid).
 */
public interface DragSource {
}
