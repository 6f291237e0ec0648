/*
 * Decides which heartbeat, if any, is due for an SDK by asking HeartBeatStorage two questions at
 * one timestamp and folding the answers into a HeartBeatResult. Storage is reached through a
 * Provider. The Context constructor wraps HeartBeatStorage.getInstance in a lambda, so that call
 * waits until get() runs, and then delegates to the three-argument constructor. createComponent
 * registers the class with HeartBeatInfoFactory as its builder.
 */
package com.google.firebase.heartbeat;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultHeartBeatInfo implements HeartBeatInfo {

  /**
   * Every thread made by this factory gets the same name, heartbeat-information-executor.
   */
  private static final ThreadFactory threadFactory =
      runnable -> new Thread(runnable, "heartbeat-information-executor");

  @Override
  public HeartBeatResult getHeartBeatCode(String sdk) {
    // One timestamp serves both checks, so the SDK and global decisions refer to the same instant.
    long currentTime = System.currentTimeMillis();
    boolean hasSdkHeartBeat = storageProvider.get().shouldSendSdkHeartBeat(sdk, currentTime);
    boolean hasGlobalHeartBeat = storageProvider.get().shouldSendGlobalHeartBeat(currentTime);

    // Four outcomes: both due gives COMBINED, only global gives GLOBAL, only SDK gives SDK. For
    // example, SDK due and global not due yields SDK.
    if (hasSdkHeartBeat && hasGlobalHeartBeat) {
      return HeartBeatResult.COMBINED;
    } else if (hasGlobalHeartBeat) {
      return HeartBeatResult.GLOBAL;
    } else if (hasSdkHeartBeat) {
      return HeartBeatResult.SDK;
    } else {
      return HeartBeatResult.NONE;
    }
  }

  DefaultHeartBeatInfo(Context context, Set<HeartBeatConsumer> heartbeatSubscribers) {
    // Zero core threads, a maximum of one and an unbounded queue mean at most one thread runs
    // queued tasks in order. That thread ends after 30 idle seconds.
    this(
        new Lazy<HeartBeatStorage>(() -> HeartBeatStorage.getInstance(context)),
        heartbeatSubscribers,
        new ThreadPoolExecutor(
            0 /* corePoolSize */,
            1 /* maximumPoolSize */,
            30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            threadFactory));
  }

  DefaultHeartBeatInfo(
      Provider<HeartBeatStorage> storageProvider,
      Set<HeartBeatConsumer> heartbeatSubscribers,
      Executor executor) {
    this.storageProvider = storageProvider;
  }

  /**
   * Assigned only by the three-argument constructor, and read on each getHeartBeatCode call.
   */
  private Provider<HeartBeatStorage> storageProvider;

  public static Component<HeartBeatInfo> createComponent() {
    return Component.a(HeartBeatInfo.class).add(Dependency.i(Context.class)).add(Dependency.j(HeartBeatConsumer.class)).factory(HeartBeatInfoFactory.getInstance()).build();
  }
}
