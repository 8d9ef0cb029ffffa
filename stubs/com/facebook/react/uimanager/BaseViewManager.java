/*
 * Stands in for the React Native host: the view manager base that handles the props all views
 * share (see BaseViewManagerDelegate).
 */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class BaseViewManager<T extends View, C extends LayoutShadowNode>
    extends ViewManager<T, C> {}
