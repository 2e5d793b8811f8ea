/*
 * Keeps a STOMP-over-SockJS session to the app host open and turns the events the server pushes
 * into calls on registered listeners. connect builds the client, blocks for the handshake, then
 * subscribes to /events. Each frame there is acknowledged on /events/response and dispatched by
 * its name to the listener stored under the matching interface class. A daemon task checks the
 * session every 60 seconds; when the session is down, it fires the disconnection listener and
 * calls connect again. connect, disconnect, restart and that check share the session field and all
 * synchronize on this client, so a reconnect never overlaps a manual call.
 */
package com.obroro.apphostwsclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.obroro.apphost.commons.entity.enums.EEvent;
import com.obroro.apphost.commons.entity.enums.EPMS;
import com.obroro.apphost.commons.entity.websocket.JAlarmClockTicket;
import com.obroro.apphost.commons.entity.websocket.JChargingTicket;
import com.obroro.apphost.commons.entity.websocket.JCheckinTicket;
import com.obroro.apphost.commons.entity.websocket.JCheckoutTicket;
import com.obroro.apphost.commons.entity.websocket.JMinibarTicket;
import com.obroro.apphost.commons.entity.websocket.JPMSConnectionStatus;
import com.obroro.apphost.commons.entity.websocket.JRoomChangeTicket;
import com.obroro.apphost.commons.entity.websocket.JRoomNote;
import com.obroro.apphost.commons.entity.websocket.JRoomStatusTicket;
import com.obroro.apphost.commons.entity.websocket.JRoomUpdateTicket;
import com.obroro.apphostwsclient.listeners.JPMSEventListener;
import com.obroro.apphostwsclient.listeners.JPMSEventListener.AlarmClockEventListener;
import com.obroro.apphostwsclient.listeners.JPMSEventListener.CheckinEventListener;
import com.obroro.apphostwsclient.listeners.JPMSEventListener.CheckoutEventListener;
import com.obroro.apphostwsclient.listeners.JPMSEventListener.ConnectionListener;
import com.obroro.apphostwsclient.listeners.JPMSEventListener.DataChangeEventListener;
import com.obroro.apphostwsclient.listeners.JPMSEventListener.DisconnectionListener;
import com.obroro.apphostwsclient.listeners.JPMSEventListener.MinibarEventListener;
import com.obroro.apphostwsclient.listeners.JPMSEventListener.NewChargingReceivedListener;
import com.obroro.apphostwsclient.listeners.JPMSEventListener.PMSConnectionListener;
import com.obroro.apphostwsclient.listeners.JPMSEventListener.RoomChangeEventListener;
import com.obroro.apphostwsclient.listeners.JPMSEventListener.RoomNoteEventListener;
import com.obroro.apphostwsclient.listeners.JPMSEventListener.RoomStatusEventListener;
import com.obroro.apphostwsclient.listeners.JPMSEventListener.RoomUpdateEventListener;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.RestTemplateXhrTransport;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;
import org.springframework.web.socket.sockjs.frame.Jackson2SockJsMessageCodec;

/**
 * One instance holds at most one live session at a time; connect refuses to open a second while
 * the current one is connected.
 */
public class JPMSWSClient {

    /**
     * Null until the first successful connect. A failed connect leaves the previous value in
     * place, and isConnected reads it to decide whether a reconnect is due.
     */
    private StompSession session;
    /**
     * Passed as the HTTP handshake headers on every connect; nothing in this class adds to it, so
     * they go out empty.
     */
    private final WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
    private final Logger log = Logger.getLogger(JPMSWSClient.class);
    private String appHostHost;
    private EPMS pms;
    private final ConnectionListener connectionListener;
    private final DisconnectionListener disconnectionListener;
    private String userAgent;
    private ThreadPoolTaskScheduler taskScheduler;

    /**
     * Without a disconnection listener, lost connections show up only in the periodic check's
     * console output.
     */
    public JPMSWSClient(String appHostHost, EPMS pms, ConnectionListener connectionListener, String userAgent) {
        this(appHostHost, pms, connectionListener, null,userAgent);
    }

    /**
     * Both callback listeners stay null here, and sendConnectionEvent and sendDisconnectionEvent
     * skip them.
     */
    public JPMSWSClient(String appHostHost, EPMS pms, String userAgent) {
        this(appHostHost, pms, null, null,userAgent);
    }

    /**
     * The periodic check starts at once. Even if connect is never called, the first tick, 60 s
     * later, finds no session and connects with the pms given here.
     */
    public JPMSWSClient(String appHostHost, EPMS pms, ConnectionListener connectionListener, DisconnectionListener disconnectionListener, String userAgent) {
        this.disconnectionListener = disconnectionListener;
        this.connectionListener = connectionListener;
        this.appHostHost = appHostHost;
        this.pms = pms;
        this.userAgent = userAgent;
        // With one thread, a slow reconnect in checkIfConnectionIsAlive delays the next check
        // instead of running beside it. The thread is a daemon, so it never keeps the program up.
        ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleAtFixedRate(() -> {
            // A tick that throws is logged, so it can't cancel the ticks that follow.
            try {
                checkIfConnectionIsAlive();
            } catch (RuntimeException ex) {
                log.error("", ex);
            }
        }, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * Holds one listener per interface class, so calling on with a key already present replaces
     * the earlier listener. It is synchronized so that registrations from callers and lookups from
     * the frame handler go through one lock.
     */
    private final Map<Class<? extends JPMSEventListener>, JPMSEventListener> listeners = Collections.synchronizedMap(new HashMap<Class<? extends JPMSEventListener>, JPMSEventListener>());

    /**
     * The class is the key fireEvent looks up, so a listener must be registered under the exact
     * interface triggerEvent names, e.g. CheckinEventListener.class for CHECKIN; a subinterface
     * used as key never matches.
     */
    public <C extends JPMSEventListener> void on(Class<C> clazz, C listener) {
        listeners.put(clazz, listener);
    }

    /**
     * After removal, events of that kind are only printed by fireEvent.
     */
    public void removeEvent(Class<? extends JPMSEventListener> event) {
        listeners.remove(event);
    }

    /**
     * Runs the listener synchronously on the calling thread, inside handleFrame, after the ack has
     * been sent.
     */
    private void fireEvent(Class<? extends JPMSEventListener> clazz, Object data) {
        JPMSEventListener e = listeners.get(clazz);
        if (e != null) {
            e.action(data);
        } else {
            System.out.println("Não há listener configurado para o evento " + clazz.getCanonicalName());
        }
    }

    /**
     * These setters are shorthands for on, with the listener's own interface as the key.
     */
    public void setOnCheckinReceivedListener(CheckinEventListener listener) {
        this.on(CheckinEventListener.class, listener);
    }

    public void setOnCheckoutReceivedListener(CheckoutEventListener listener) {
        this.on(CheckoutEventListener.class, listener);
    }

    public void setOnRoomUpdateListener(RoomUpdateEventListener listener) {
        this.on(RoomUpdateEventListener.class, listener);
    }

    public void setOnRoomChangeListener(RoomChangeEventListener listener) {
        this.on(RoomChangeEventListener.class, listener);
    }

    public void setOnDataChangeListener(DataChangeEventListener listener) {
        this.on(DataChangeEventListener.class, listener);
    }

    /**
     * Stores pms first, so getConnectionHeaders sends the new value and later automatic reconnects
     * reuse it. Returns the session id on success and an empty string when the future fails, is
     * interrupted or times out. Callers must check the result rather than catch. Throws
     * IllegalStateException if a session is already connected.
     */
    public synchronized String connect(EPMS pms) {
        this.pms = pms;
        if (isConnected()) {
            throw new IllegalStateException("Já existe uma conexão ativa!!");
        }
        WebSocketStompClient stompClient = configStompClient();
        String url = appHostHost + "/guestcenter/apphostWS";
        try {
            StompHeaders connectionHeaders = getConnectionHeaders();
            ListenableFuture<StompSession> connect = stompClient.connect(url, headers, connectionHeaders, new MyHandler());
            // This blocks the caller until the handshake completes or fails, 30 s at most.
            session = connect.get(30, TimeUnit.SECONDS);
            // If subscribeEvents throws one of its declared exceptions, the session stays assigned
            // but unsubscribed, and the catch below returns an empty string.
            subscribeEvents();
            return session.getSessionId();
        } catch (ExecutionException | InterruptedException | TimeoutException ex) {
            // Only an ExecutionException wraps the handshake error; for the other two, getCause is
            // normally null and the check below is simply false.
            Throwable t = ex.getCause();
            // A 301 status is singled out with a warning about connecting over HTTP to an HTTPS
            // endpoint, before the general error log.
            if (t instanceof HttpServerErrorException && ((HttpServerErrorException) t).getStatusCode() == HttpStatus.MOVED_PERMANENTLY) {
                log.warn("Tentando conectar em HTTPS com HTTP");
            }
            log.error("", ex);
            return "";
        }
    }

    private StompHeaders getConnectionHeaders() {
        StompHeaders connectHeaders = new StompHeaders();
        // A null pms sends an empty pms header instead of failing; userAgent goes out as
        // type-user.
        connectHeaders.add("pms", pms == null ? "" : pms.name());
        connectHeaders.add("type-user", userAgent);
        return connectHeaders;
    }

    private WebSocketStompClient configStompClient() {
        // Only the WebSocket transport is offered, so SockJS has no XHR fallback for messages;
        // RestTemplateXhrTransport below serves only the info request.
        List<Transport> transports = Collections.singletonList(new WebSocketTransport(new StandardWebSocketClient()));
        SockJsClient sockJsClient = new SockJsClient(transports);
        sockJsClient.setMessageCodec(new Jackson2SockJsMessageCodec());
        // The SockJS info request that starts the handshake gives up after 30 s, as connect does.
        SimpleClientHttpRequestFactory infoRequests = new SimpleClientHttpRequestFactory();
        // Both timeouts are in milliseconds.
        infoRequests.setConnectTimeout(30000);
        infoRequests.setReadTimeout(30000);
        sockJsClient.setInfoReceiver(new RestTemplateXhrTransport(new RestTemplate(infoRequests)));
        // The first connect builds a single-thread scheduler, used only to send and check
        // heartbeats. Every later connect of this client reuses it.
        if (taskScheduler == null) {
            taskScheduler = new ThreadPoolTaskScheduler();
            taskScheduler.setPoolSize(1);
            taskScheduler.setThreadNamePrefix("wss-heartbeat-thread-");
            taskScheduler.setDaemon(true);
            taskScheduler.initialize();
        }

        WebSocketStompClient stompClient = new WebSocketStompClient(sockJsClient);
        // Per STOMP, the first value is how often this client sends heartbeats and the second how
        // often it expects them from the server, both 30 s. They need the task scheduler set on
        // the next line.
        stompClient.setDefaultHeartbeat(new long[]{30000, 30000});
        stompClient.setTaskScheduler(taskScheduler); // for heartbeats
        return stompClient;
    }

    /**
     * Handles session events from the STOMP client. Only afterConnected does more than print: it
     * fires the connection listener on every successful handshake, including each automatic
     * reconnect.
     */
    private class MyHandler extends StompSessionHandlerAdapter {
        @Override
        public void afterConnected(StompSession stompSession, StompHeaders stompHeaders) {
            String sessionId = stompSession.getSessionId();
            System.out.println("Now connected. SessionID: " + sessionId);
            sendConnectionEvent();
        }

        @Override
        public void handleTransportError(StompSession session, Throwable exception) {
            System.out.println("Websocket: Transport error.");
            // The adapter's methods are empty, so a transport error is only printed here; the lost
            // session is picked up by the next periodic check.
            super.handleTransportError(session, exception);
        }

        @Override
        public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {
            System.out.println("Websocket: Handle error.");
            super.handleException(session, command, headers, payload, exception);
        }
    }

    private void subscribeEvents() throws ExecutionException, InterruptedException {
        // Frames are taken as raw bytes and parsed by hand, not by a message converter, so each
        // message must be a JSON object with timestamp, name and payload.
        session.subscribe("/events", new StompFrameHandler() {
            public Type getPayloadType(StompHeaders stompHeaders) {
                return byte[].class;
            }

            public void handleFrame(StompHeaders stompHeaders, Object o) {
                // The frame is UTF-8 text, whatever the platform's charset.
                String msgAsJson = new String((byte[]) o, StandardCharsets.UTF_8);
                System.out.println("Received data " + msgAsJson);

                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode obj = mapper.readTree(msgAsJson);
                    long timestamp = obj.get("timestamp").asLong();
                    String event = obj.get("name").asText();
                    // The payload node is serialized back to JSON text, so fromJson can bind it to
                    // the ticket class chosen by name.
                    String payload = obj.get("payload").toString();

                    // The ack echoes the timestamp, e.g. timestamp 1700 yields
                    // {"timestamp":1700,"response":"ACK"}. It goes out before dispatch, so it is
                    // sent even if the payload then fails to bind or the listener throws.
                    sendAck(timestamp);
                    triggerEvent(EEvent.fromName(event), payload);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void triggerEvent(EEvent eventName, String data) {
        System.out.println("---------EVENTO RECEBIDO: " + eventName + " ------------------");
        System.out.println(data);
        System.out.println("--------------------------------------------------------------");

        // Each case pairs an event with the ticket class its payload is bound to and the listener
        // key it fires; DATA_CHANGE payloads are bound as check-in tickets.
        switch (eventName) {
            case ROOM_STATUS:
                fireEvent(RoomStatusEventListener.class, fromJson(data, JRoomStatusTicket.class));
                break;
            case MINIBAR:
                fireEvent(MinibarEventListener.class, fromJson(data, JMinibarTicket.class));
                break;
            case ALARM_CLOCK:
                fireEvent(AlarmClockEventListener.class, fromJson(data, JAlarmClockTicket.class));
                break;
            case CHARGING:
                fireEvent(NewChargingReceivedListener.class, fromJson(data, JChargingTicket.class));
                break;
            case CHECKIN:
                fireEvent(CheckinEventListener.class, fromJson(data, JCheckinTicket.class));
                break;
            case CHECKOUT:
                fireEvent(CheckoutEventListener.class, fromJson(data, JCheckoutTicket.class));
                break;
            case ROOM_CHANGE:
                fireEvent(RoomChangeEventListener.class, fromJson(data, JRoomChangeTicket.class));
                break;
            case ROOM_UPDATE:
                fireEvent(RoomUpdateEventListener.class, fromJson(data, JRoomUpdateTicket.class));
                break;
            case ROOM_NOTE:
                fireEvent(RoomNoteEventListener.class, fromJson(data, JRoomNote.class));
                break;
            case PMS_CONNECTION:
                fireEvent(PMSConnectionListener.class, fromJson(data, JPMSConnectionStatus.class));
                break;
            case DATA_CHANGE:
                fireEvent(DataChangeEventListener.class, fromJson(data, JCheckinTicket.class));
                break;
            default:
                System.out.println("Evento " + eventName + " não tratado. Nada será feito.");
                break;
        }
    }

    /**
     * A fresh mapper with the Joda module on each call lets the tickets' Joda date-time fields
     * bind. Binding failures are rethrown unchecked, so they escape handleFrame's IOException
     * clause and no listener is called.
     */
    private <T> T fromJson(String json, Class<T> clazz) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            mapper.registerModule(new JodaModule());
            return mapper.readValue(json, clazz);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sent on the same session the frame arrived on, to /events/response.
     */
    private void sendAck(long timestamp) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode obj = mapper.createObjectNode();
        obj.put("timestamp", timestamp);
        obj.put("response", "ACK");
        session.send("/events/response", obj.toString().getBytes());
    }

    /**
     * With no live session this throws IllegalStateException rather than returning quietly. It
     * neither clears session nor fires the disconnection listener. The next periodic check finds
     * the session down, fires that listener and connects again.
     */
    public synchronized void disconnect() {
        if (session != null && session.isConnected()) {
            session.disconnect();
        } else {
            throw new IllegalStateException("Não é possivel desconectar sem possuir uma conexão ativa!!");
        }
    }

    public void setAppHostHost(String appHostHost) {
        this.appHostHost = appHostHost;
    }

    /**
     * The nested disconnect and connect are synchronized too. Java monitors are reentrant, so this
     * thread keeps the lock throughout and a periodic check cannot reconnect in between.
     */
    public synchronized String restart() {
        if (isConnected()) {
            disconnect();
        }
        return connect(pms);
    }

    public String getAppHostHost() {
        return appHostHost;
    }

    /**
     * Not synchronized; it reads whatever session was last assigned.
     */
    public boolean isConnected() {
        return session != null && session.isConnected();
    }

    /**
     * Runs on the scheduler thread every 60 s. While the server stays unreachable, each tick fires
     * the disconnection listener again and blocks up to 30 s in connect. When the session is
     * connected, the tick does nothing.
     */
    public synchronized void checkIfConnectionIsAlive() {
        if (!isConnected()) {
            sendDisconnectionEvent();
            System.out.println("Perdeu comunicação WS, tentando reconectar...");
            connect(pms);
        }
    }

    /**
     * The listener receives null as its data, as does the connection listener below.
     */
    private void sendDisconnectionEvent() {
        if (disconnectionListener != null) {
            disconnectionListener.action(null);
        }
    }

    private void sendConnectionEvent() {
        if (connectionListener != null) {
            connectionListener.action(null);
        }
    }

}
