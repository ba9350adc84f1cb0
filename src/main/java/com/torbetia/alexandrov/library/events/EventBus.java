/*
 * Carries events from posters to subscribers through one static serialized subject, so posts from
 * several threads are delivered one at a time. A subscriber only receives events posted after it
 * subscribes.
 */
package com.torbetia.alexandrov.library.events;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import rx.Scheduler;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Data task events for every subscriber. Events reach subscribers on the main thread, since they
 * touch views; a subscriber ends its subscription with unsubscribe().
 */
public class EventBus {
    private static final Subject<Event, Event> m_subject = new SerializedSubject<>(PublishSubject.<Event>create());

    /**
     * Each scheduled task is posted to a Handler on the main looper, so delivery runs on the UI
     * thread.
     */
    private static final Scheduler m_mainThread = Schedulers.from(new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    });

    public static void observeOn(Subscriber<Event> subscriber) {
        m_subject.observeOn(m_mainThread).subscribe(subscriber);
    }

    public static void post(Event event) {
        m_subject.onNext(event);
    }
}
