package com.obroro.apphostwsclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.obroro.apphost.commons.entity.enums.EEvent;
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

public class JTodoWSClient {

    /**
     * Null until the first successful connect, which isConnected treats as not connected, and
     * replaced on each later one. sendAck reads it on the frame-handling thread without taking the
     * lock.
     */
    private StompSession session;
    /**
     * Passed unchanged as the HTTP handshake headers on every connect; nothing here ever adds to
     * them.
     */
    private final WebSocketHttpHeaders       headers            = new WebSocketHttpHeaders();
    private final Logger                     log                = Logger.getLogger(JTodoWSClient.class);
    private       String                     appHostHost;
    /**
     * Either listener may be null, as the shorter constructors pass; sendConnectionEvent and
     * sendDisconnectionEvent then do nothing.
     */
    private final JPMSEventListener.ConnectionListener connectionListener;
    private final JPMSEventListener.DisconnectionListener disconnectionListener;
    /**
     * Sent as the "type-user" STOMP connect header; it is set only in the constructor and has no
     * setter.
     */
    private       String                     userAgent;
    private       ThreadPoolTaskScheduler    taskScheduler;

    public JTodoWSClient(String appHostHost, JPMSEventListener.ConnectionListener connectionListener) {
        this(appHostHost, connectionListener, null);

    }

    public JTodoWSClient(String appHostHost) {
        this(appHostHost, null, null);
    }

    public JTodoWSClient(String appHostHost, JPMSEventListener.ConnectionListener connectionListener, JPMSEventListener.DisconnectionListener disconnectionListener) {
        this.disconnectionListener = disconnectionListener;
        this.connectionListener = connectionListener;
        this.appHostHost = appHostHost;
        this.userAgent = "TODO";
        // Verifica a conexão a cada 60 segundos e reconecta se necessário
        // The thread is a daemon, so it never keeps the program up.
        final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        });
        // The first check runs 60 s after construction. If the caller never calls connect, that
        // first tick finds no session, fires the disconnection listener and connects by itself.
        scheduler.scheduleAtFixedRate(() -> {
            // A tick that throws is logged, so it can't cancel the ticks that follow.
            try {
                checkIfConnectionIsAlive();
            } catch (RuntimeException ex) {
                log.error("", ex);
            }
        }, 60L, 60L, TimeUnit.SECONDS);
    }

    /**
     * Keyed by listener interface class, so each event type has at most one listener, and a second
     * registration for the same class replaces the first. The synchronized map lets callers
     * register while the frame thread reads.
     */
    private final Map<Class<? extends JPMSEventListener>, JPMSEventListener> listeners = Collections.synchronizedMap(new HashMap<>());

    /**
     * The type parameter ties the key to the listener's type, so a listener can't be filed under
     * an interface it doesn't implement.
     */
    public <C extends JPMSEventListener> void on(Class<C> clazz, C listener) {
        listeners.put(clazz, listener);
    }

    public void removeEvent(Class<? extends JPMSEventListener> event) {
        listeners.remove(event);
    }

    /**
     * Por segurança sempre faz o ACK ao receber o evento antes dele ser processado.
     */
    private void fireEvent(Class<? extends JPMSEventListener> clazz, Object data) {
        // With no listener the event is only printed and dropped, and by then handleFrame has
        // already sent the ACK.
        final JPMSEventListener listener = listeners.get(clazz);
        if(listener != null) {
            listener.action(data);
        } else {
            System.out.println("Não há listener configurado para o evento " + clazz.getCanonicalName());
        }
    }

    /**
     * Only these five event types have shortcut setters; the others, such as room status, minibar
     * or PMS connection, are registered through on.
     */
    public void setOnCheckinReceivedListener(JPMSEventListener.CheckinEventListener listener) {
        on(JPMSEventListener.CheckinEventListener.class, listener);
    }

    public void setOnCheckoutReceivedListener(JPMSEventListener.CheckoutEventListener listener) {
        on(JPMSEventListener.CheckoutEventListener.class, listener);
    }

    public void setOnRoomUpdateListener(JPMSEventListener.RoomUpdateEventListener listener) {
        on(JPMSEventListener.RoomUpdateEventListener.class, listener);
    }

    public void setOnRoomChangeListener(JPMSEventListener.RoomChangeEventListener listener) {
        on(JPMSEventListener.RoomChangeEventListener.class, listener);
    }

    public void setOnDataChangeListener(JPMSEventListener.DataChangeEventListener listener) {
        on(JPMSEventListener.DataChangeEventListener.class, listener);
    }

    /**
     * Erros de conexão são capturados internamente e registrados no log.
     * @return Retorna o session id caso conecte com sucesso, ou vazio em caso de erro.
     */
    public synchronized String connect() {
        // This check shares the instance lock with the reconnect tick, so a manual connect and a
        // tick can't open two sessions. Calling connect while already connected throws instead of
        // returning the current id.
        if (isConnected()) {
            throw new IllegalStateException("Já existe uma conexão ativa!!");
        }

        // Each attempt builds a fresh client; only the heartbeat scheduler carries over from
        // earlier attempts.
        final WebSocketStompClient stompClient = configStompClient();
        final String url = this.appHostHost + "/guestcenter/apphostWS";
        String sessionID = "";

        try {
            final StompHeaders connectionHeaders = getConnectionHeaders();
            final ListenableFuture<StompSession> connect = stompClient.connect(url, headers, connectionHeaders, new MyHandler());
            // This blocks the calling thread, including the scheduler thread, until the handshake
            // succeeds or fails, for 30 s at most.
            this.session = connect.get(30, TimeUnit.SECONDS);
            // Runs only after session is assigned, because subscribeEvents and sendAck read the
            // field. A new session therefore always gets its own subscription.
            subscribeEvents();
            // Reached only when the handshake and the subscription both succeed, so a non-empty
            // result means the client is subscribed.
            sessionID = this.session.getSessionId();
        } catch (ExecutionException | InterruptedException | TimeoutException ex) {
            // The real failure is wrapped in the ExecutionException. For an InterruptedException
            // or a TimeoutException the cause is usually null, so the check below is simply skipped.
            Throwable cause = ex.getCause();
            if (cause instanceof HttpServerErrorException && ((HttpServerErrorException) cause).getStatusCode() == HttpStatus.MOVED_PERMANENTLY) {
                log.warn("Tentando conectar em HTTPS com HTTP");
            }
            log.error("", ex);
        }
        return sessionID;
    }

    private StompHeaders getConnectionHeaders() {
        final StompHeaders connectHeaders = new StompHeaders();
        connectHeaders.add("type-user", userAgent);
        return connectHeaders;
    }

    private WebSocketStompClient configStompClient() {
        // The session itself uses only the WebSocket transport. The XHR transport below is used
        // only for the SockJS info request.
        final List<Transport> transports = Collections.singletonList(new WebSocketTransport(new StandardWebSocketClient()));
        final SockJsClient sockJsClient = new SockJsClient(transports);
        sockJsClient.setMessageCodec(new Jackson2SockJsMessageCodec());
        // The SockJS info request that starts the handshake gives up after 30 s, as connect does.
        final SimpleClientHttpRequestFactory infoRequests = new SimpleClientHttpRequestFactory();
        infoRequests.setConnectTimeout(30000);
        infoRequests.setReadTimeout(30000);
        sockJsClient.setInfoReceiver(new RestTemplateXhrTransport(new RestTemplate(infoRequests)));
        // The heartbeat scheduler is built on the first connect and reused by the later ones.
        if (taskScheduler == null) {
            taskScheduler = new ThreadPoolTaskScheduler();
            taskScheduler.setPoolSize(1);
            taskScheduler.setThreadNamePrefix("wss-heartbeat-thread-");
            taskScheduler.setDaemon(true);
            taskScheduler.initialize();
        }
        final WebSocketStompClient stompClient = new WebSocketStompClient(sockJsClient);
        // The client offers to send a heartbeat every 30 s and to receive one every 30 s from the
        // server. The scheduler set on the next line runs those heartbeat tasks.
        stompClient.setDefaultHeartbeat(new long[]{30000L, 30000L});
        stompClient.setTaskScheduler(taskScheduler);
        return stompClient;
    }

    private void subscribeEvents() throws ExecutionException, InterruptedException {
        session.subscribe("/events-todo", new StompFrameHandler() {
            public Type getPayloadType(StompHeaders stompHeaders) {
                // The frame is taken as raw bytes and parsed here by hand, as UTF-8 text.
                return byte[].class;
            }

            public void handleFrame(StompHeaders stompHeaders, Object o) {
                // The raw bytes are decoded as UTF-8 before parsing.
                final String msgAsJson = new String((byte[]) o, StandardCharsets.UTF_8);
                System.out.println("Received data " + msgAsJson);

                // A new mapper is made for each frame. It has no Joda module, because it is used
                // only for the tree read.
                final ObjectMapper mapper = new ObjectMapper();

                try {
                    final JsonNode obj = mapper.readTree(msgAsJson);
                    // The envelope is expected to look like
                    // {"timestamp":1700,"name":...,"payload":{"a":1}}. The payload node is
                    // serialized back to the string {"a":1} for fromJson.
                    final long timestamp = obj.get("timestamp").asLong();
                    final String event = obj.get("name").asText();
                    final String payload = obj.get("payload").toString();
                    // The ACK goes out before decoding and dispatch, so the server gets it even if
                    // fromJson or the listener fails afterwards.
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
        // Each case picks the ticket class used for decoding and the listener interface used to
        // look up the handler.
        switch (eventName) {
            case ROOM_STATUS:
                fireEvent(JPMSEventListener.RoomStatusEventListener.class, fromJson(data, JRoomStatusTicket.class));
                break;
            case MINIBAR:
                fireEvent(JPMSEventListener.MinibarEventListener.class, fromJson(data, JMinibarTicket.class));
                break;
            case ALARM_CLOCK:
                fireEvent(JPMSEventListener.AlarmClockEventListener.class, fromJson(data, JAlarmClockTicket.class));
                break;
            case CHARGING:
                fireEvent(JPMSEventListener.NewChargingReceivedListener.class, fromJson(data, JChargingTicket.class));
                break;
            case CHECKIN:
                fireEvent(JPMSEventListener.CheckinEventListener.class, fromJson(data, JCheckinTicket.class));
                break;
            case CHECKOUT:
                fireEvent(JPMSEventListener.CheckoutEventListener.class, fromJson(data, JCheckoutTicket.class));
                break;
            case ROOM_CHANGE:
                fireEvent(JPMSEventListener.RoomChangeEventListener.class, fromJson(data, JRoomChangeTicket.class));
                break;
            case ROOM_UPDATE:
                fireEvent(JPMSEventListener.RoomUpdateEventListener.class, fromJson(data, JRoomUpdateTicket.class));
                break;
            case ROOM_NOTE:
                fireEvent(JPMSEventListener.RoomNoteEventListener.class, fromJson(data, JRoomNote.class));
                break;
            case PMS_CONNECTION:
                fireEvent(JPMSEventListener.PMSConnectionListener.class, fromJson(data, JPMSConnectionStatus.class));
                break;
            case DATA_CHANGE:
                // DATA_CHANGE is decoded into the same ticket class as CHECKIN, but it goes to the
                // DataChangeEventListener.
                fireEvent(JPMSEventListener.DataChangeEventListener.class, fromJson(data, JCheckinTicket.class));
                break;
            default:
                // Reached for any event enum value not listed above. The ACK has still been sent.
                System.out.println("Evento " + eventName + " não tratado. Nada será feito.");
        }
    }

    private <T> T fromJson(String json, Class<T> clazz) {
        final ObjectMapper mapper = new ObjectMapper();
        try {
            // Registering the Joda module lets the mapper read Joda-Time types where the ticket
            // classes declare them.
            mapper.registerModule(new JodaModule());
            return mapper.readValue(json, clazz);
        } catch (IOException ex) {
            ex.printStackTrace();
            // Wrapped as unchecked, the error passes through triggerEvent and past handleFrame's
            // IOException catch, and no listener is called.
            throw new RuntimeException(ex);
        }
    }

    private void sendAck(long timestamp) {
        final ObjectMapper mapper = new ObjectMapper();
        final ObjectNode obj = mapper.createObjectNode();
        obj.put("timestamp", timestamp);
        obj.put("response", "ACK");
        // The body holds only a number and ASCII text, so getBytes with the default charset gives
        // the same bytes as UTF-8, for example {"timestamp":1700,"response":"ACK"}.
        session.send("/events/response", obj.toString().getBytes());
    }

    public synchronized void disconnect() {
        // With no live session this throws; restart checks isConnected first so it never reaches
        // this branch.
        if (this.session != null && this.session.isConnected()) {
            this.session.disconnect();
        } else {
            throw new IllegalStateException("Não é possivel desconectar sem possuir uma conexão ativa!!");
        }
    }

    public void setAppHostHost(String appHostHost) {
        // The new host takes effect on the next connect; an open session stays on its old host.
        this.appHostHost = appHostHost;
    }

    public synchronized String restart() {
        // The lock is reentrant, so the nested disconnect and connect calls can take it again
        // while restart holds it.
        if (isConnected()) {
            disconnect();
        }
        return connect();
    }

    public String getAppHostHost() {
        return appHostHost;
    }

    public boolean isConnected() {
        // Not synchronized, so a caller can see the session change between this check and a
        // following call.
        return session != null && session.isConnected();
    }

    public synchronized void checkIfConnectionIsAlive() {
        if (!isConnected()) {
            // While the link stays down, this fires on every tick, not once per outage. It runs
            // before the reconnect attempt, which may block for up to 30 s.
            sendDisconnectionEvent();
            System.out.println("Perdeu comunicação WS, tentando reconectar...");
            connect();
        }
    }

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

    /**
     * afterConnected runs for each successful session, including reconnects made by the tick, so
     * the connection listener fires each time.
     */
    private class MyHandler extends StompSessionHandlerAdapter {

        public void afterConnected(StompSession stompSession, StompHeaders stompHeaders) {
            final String sessionId = stompSession.getSessionId();
            System.out.println("Now connected. SessionID: " + sessionId);
            sendConnectionEvent();
        }

        @Override
        public void handleTransportError(StompSession session, Throwable exception) {
            System.out.println("Websocket: Transport error.");
            // The adapter's default methods are empty, so apart from the printed line these errors
            // are not passed on. A dropped link shows up through isConnected on the next tick.
            super.handleTransportError(session, exception);
        }

        @Override
        public void handleException(StompSession session, StompCommand command, StompHeaders headers,
                                    byte[] payload, Throwable exception) {
            System.out.println("Websocket: Handle error.");
            super.handleException(session, command, headers, payload, exception);
        }
    }
}
