/*
 * Stands in for the React Native host: marks the interfaces generated from a view's JavaScript
 * props.
 */
package com.facebook.react.uimanager;

public interface ViewManagerWithGeneratedInterface {}
