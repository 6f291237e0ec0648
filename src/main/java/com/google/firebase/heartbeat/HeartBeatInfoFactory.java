/*
 * Singleton component factory that builds DefaultHeartBeatInfo from values the container supplies
 * for Context.class and HeartBeatConsumer.class.
 */
package com.google.firebase.heartbeat;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class HeartBeatInfoFactory implements ComponentFactory {
  private static final HeartBeatInfoFactory INSTANCE = new HeartBeatInfoFactory();

  private HeartBeatInfoFactory() {}

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    // The two container results fill the constructor's Context and subscriber-set parameters.
    return new DefaultHeartBeatInfo(
        container.a(Context.class), container.b(HeartBeatConsumer.class));
  }
}
