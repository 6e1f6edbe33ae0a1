package app.event;

import app.backend.TransportBackend;
import app.core.BaseList;
import app.core.ClientInfo;
import app.core.Defaults;
import app.core.EventCode;
import app.core.IndexedListIterator;
import app.core.LocaleTags;
import app.core.LogEvent;
import app.core.ScanRequest;
import app.exec.Scheduler;
import app.factory.TransportFactory;
import app.i18n.LocaleCollection;
import app.i18n.LocaleListWrapper;
import app.i18n.LocaleUtils;
import app.lang.LanguageTags;
import app.queue.TaskQueue;
import app.routes.ApiRouter;
import app.transport.EventContext;
import app.transport.EventRecord;

import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Runnable with two kinds: 0 hands an event to its transport backend's scheduler, and 1 builds and
 * sends a scan log event.
 */
public final class EventTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object event;
    public final Object data;

    public EventTask(ScanRequest packItem, ApiRouter apiRouter, String barcode) {
        this.kind = 1;
        EventCode initialCode = EventCode.UNKNOWN_EVENT;
        this.owner = packItem;
        this.event = apiRouter;
        this.data = barcode;
    }

    public EventTask(ServiceHub serviceHub, EventRecord record, EventContext context) {
        this.kind = 0;
        this.owner = serviceHub;
        this.event = record;
        this.data = context;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ServiceHub serviceHub = (ServiceHub) this.owner;
                EventRecord eventRecord = (EventRecord) this.event;
                String transportName = eventRecord.transportName;
                EventContext eventContext = (EventContext) this.data;
                Logger logger = ServiceHub.LOG;
                try {
                    // An unknown transport name is logged and the event is dropped.
                    TransportBackend backend = serviceHub.repository.get(transportName);
                    if (backend == null) {
                        String message = "Transport backend '" + transportName + "' is not registered";
                        logger.warning(message);
                        new IllegalArgumentException(message);
                    } else {
                        // The backend decorates the context before the event is queued with it.
                        EventContext decoratedContext = ((TransportFactory) backend).create(eventContext);
                        Scheduler scheduler = serviceHub.ledger;
                        Marker marker = new Marker(serviceHub, eventRecord, decoratedContext, 0);
                        ((TaskQueue) scheduler).enqueue(marker);
                    }
                    return;
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    return;
                }
            }
            default: {
                ScanRequest scanRequest = (ScanRequest) this.owner;
                ApiRouter apiRouter = (ApiRouter) this.event;
                EventCode eventCode = EventCode.CODE_SCANNER_SCAN_API;
                String barcode = (String) this.data;
                scanRequest.getClass();
                Marker marker = (Marker) apiRouter.primary;
                // This sets the event code on the marker shared through apiRouter.primary, not on
                // a copy.
                marker.event = eventCode;
                ClientInfo clientInfo = (ClientInfo) marker.owner;
                String clientTag;
                if (clientInfo != null) {
                    int defaultValue = Defaults.value;
                    clientTag = clientInfo.tag;
                    // A missing client or an empty tag is reported as NA.
                    if (clientTag == null || clientTag.isEmpty()) {
                        clientTag = "NA";
                    }
                } else {
                    clientTag = "NA";
                }
                LogEvent logEvent = new LogEvent();
                logEvent.appId = scanRequest.appId;
                logEvent.appVersion = scanRequest.appVersion;
                LocaleTags languages;
                // The locale tag list is built once under the class lock and kept in
                // ScanRequest.cache. Later runs reuse it without rereading system locales.
                synchronized (ScanRequest.class) {
                    languages = ScanRequest.cache;
                    if (languages == null) {
                        LocaleList localeList = LocaleUtils.getLocales(Resources.getSystem().getConfiguration());
                        LocaleCollection localeCollection = new LocaleCollection(new LocaleListWrapper(localeList));
                        Object[] languageTags = new Object[4];
                        int index = 0;
                        int count = 0;
                        while (index < localeCollection.wrapper.localeList.size()) {
                            Locale locale = localeCollection.wrapper.localeList.get(index);
                            ApiRouter sharedRouter = LanguageTags.SHARED;
                            String tag = locale.toLanguageTag();
                            tag.getClass();
                            int newCount = count + 1;
                            int length = languageTags.length;
                            // A full array of 4 grows to 4 + 2 + 1 = 7 slots.
                            if (length < newCount) {
                                // Grow the backing array by about half, as a list builder does.
                                int capacity = length + (length >> 1) + 1;
                                if (capacity < newCount) {
                                    int highestOneBit = Integer.highestOneBit(count);
                                    capacity = highestOneBit + highestOneBit;
                                }
                                // A negative capacity means the int sum overflowed, so it is
                                // capped at Integer.MAX_VALUE.
                                if (capacity < 0) {
                                    capacity = Integer.MAX_VALUE;
                                }
                                languageTags = Arrays.copyOf(languageTags, capacity);
                            }
                            languageTags[count] = tag;
                            index++;
                            count = newCount;
                        }
                        IndexedListIterator emptyIterator = BaseList.EMPTY_ITERATOR;
                        // With no system locales, the shared empty value is used instead of a new
                        // object.
                        languages = count == 0 ? LocaleTags.EMPTY : new LocaleTags(languageTags, count);
                        ScanRequest.cache = languages;
                    }
                }
                logEvent.languages = languages;
                logEvent.enabled = Boolean.TRUE;
                logEvent.clientTag = clientTag;
                logEvent.detail = barcode;
                // The location provider's value is preferred as deviceId when present.
                logEvent.deviceId = scanRequest.locationProvider.isPresent() ? (String) scanRequest.locationProvider.get() : scanRequest.deviceId.get();
                logEvent.level = 10;
                logEvent.flag = scanRequest.flag;
                apiRouter.secondary = logEvent;
                scanRequest.sender.send(apiRouter);
                return;
            }
        }
    }
}
