/*
 * Model of the TV service's playback state, holding a single nullable paused flag that the
 * serializers reach by name. getChildNames lists "paused", putProperty describes it as a Boolean
 * under the same wire name, and addValue and getValue store and return it. Every other name falls
 * through to TVObject and LCCObject.
 */
package com.bridato.lcc.tv.model;

import com.bridato.serialization.PropertyInfo;

/**
 * Whether the TV plays or pauses what it shows.
 */
public class PlaybackState extends TVObject {
  /**
   * Null until set or read, meaning the state is not known; getPaused hands the null on unchanged.
   */
  protected Boolean paused;

  public PlaybackState() {
    super();
    this.path = "PlaybackState";
    this.kind = "http://tv.bridato.com/ns/1.0";
  }

  public final Boolean getPaused() {
    return paused;
  }

  /**
   * Stores the inverse: setPlaying(true) leaves paused as FALSE, setPlaying(false) as TRUE.
   */
  public final void setPlaying(boolean playing) {
    this.paused = Boolean.valueOf(!playing);
  }

  @Override
  public void addValue(String propertyName, Object value) {
    if ("paused".equals(propertyName)) {
      // The cast expects a Boolean; JSONModelSerializer converts by the described
      // "java.lang.Boolean" type before calling, and any other kind of value throws
      // ClassCastException here.
      this.paused = (Boolean) value;
    } else {
      super.addValue(propertyName, value);
    }
  }

  @Override
  public Object getValue(String propertyName) {
    if ("paused".equals(propertyName)) {
      return this.paused;
    } else {
      return super.getValue(propertyName);
    }
  }

  @Override
  public void putProperty(String propertyName, PropertyInfo propertyInfo) {
    // Label and namespace are set before the name check, so they stay on the info even when the
    // name falls through to the superclass.
    propertyInfo.label = "com.bridato.lcc.tv.model.PlaybackState";
    propertyInfo.namespace = "http://tv.bridato.com/ns/1.0";
    if ("paused".equals(propertyName)) {
      propertyInfo.name = "paused";
      propertyInfo.type = "java.lang.Boolean";
      propertyInfo.flags = 8;
    } else {
      super.putProperty(propertyName, propertyInfo);
    }
  }

  /**
   * One shared static array, returned by getChildNames without a copy; callers must not change its
   * contents.
   */
  private static final String[] propertyNames = {"paused"};

  @Override
  public String[] getChildNames() {
    return PlaybackState.propertyNames;
  }
}
