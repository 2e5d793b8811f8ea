/*
 * Keeps one STOMP-over-SockJS session to the guest center endpoint under appHostHost and turns PBX
 * events into listener calls. connect builds a client, waits for the session and subscribes to
 * /events-pbx. Each frame on that topic is parsed as JSON, acknowledged on /events/response and
 * mapped to an EEvent by its name. Its payload is read into a check-in, checkout or mailbox ticket
 * for the listener stored under that event's class. State is the session plus the isConnect flag,
 * shared by the synchronized connect, disconnect, restart and checkIfConnectionIsAlive, and the
 * scheduled check reconnects while isConnect is true.
 */
package com.obroro.apphostwsclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obroro.apphost.commons.entity.enums.EEvent;
import com.obroro.apphost.commons.entity.enums.EPBXType;
import com.obroro.apphost.commons.entity.websocket.JPBXCheckinTicket;
import com.obroro.apphost.commons.entity.websocket.JPBXCheckoutTicket;
import com.obroro.apphost.commons.entity.websocket.JPBXMailboxTicket;
import com.obroro.apphost.commons.util.JsonUtil;
import com.obroro.apphostwsclient.listeners.JPBXEventListener;
import com.obroro.apphostwsclient.listeners.JPMSEventListener;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.RestTemplateXhrTransport;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;
import org.springframework.web.socket.sockjs.frame.Jackson2SockJsMessageCodec;

public class JPBXWSClient {

    private Logger log = LoggerFactory.getLogger(JPBXWSClient.class);
    /**
     * Null until a connect succeeds, and set back to null by disconnect. A failed connect leaves
     * the previous value in place.
     */
    private StompSession session;
    /**
     * Sent on every connect as the STOMP CONNECT header type-user.
     */
    private String userAgent;
    /**
     * Desired state, apart from the session itself. True keeps the scheduled check reconnecting
     * and false stops it. Only connect and disconnect change it.
     */
    private boolean isConnect;

    /**
     * Empty handshake headers, reused by every connect. The STOMP CONNECT headers come from
     * getConnectionHeaders instead.
     */
    private final WebSocketHttpHeaders headers = new WebSocketHttpHeaders();

    private String appHostHost;
    /**
     * Last type given to connect, sent as the pbx header and reused by restart and by the
     * scheduled reconnect.
     */
    private EPBXType pbxType;
    /**
     * Built on the first connect and shared by every later client, so reconnecting adds no
     * threads.
     */
    private ThreadPoolTaskScheduler taskScheduler;
    private final JPMSEventListener.ConnectionListener connectionListener;
    private final JPMSEventListener.DisconnectionListener disconnectionListener;


    /**
     * One listener per listener interface, and a second registration under the same class replaces
     * the first. It is synchronized because listeners may change while frames are dispatched on
     * another thread.
     */
    private final Map<Class<? extends JPBXEventListener>, JPBXEventListener> listeners = Collections.synchronizedMap(new HashMap<>());

    public JPBXWSClient(String appHostHost, String userAgent) {
        this(appHostHost, null, null, null, userAgent);
    }

    public JPBXWSClient(String appHostHost, EPBXType pbxType, String userAgent) {
        this(appHostHost, pbxType, null, null, userAgent);
    }

    public JPBXWSClient(String appHostHost, JPMSEventListener.ConnectionListener connectionListener, String userAgent) {
        this(appHostHost, null, connectionListener, null, userAgent);
    }

    /**
     * The listeners given here are fixed for the object's life. A null one is skipped when its
     * event would be raised.
     */
    public JPBXWSClient(String appHostHost, EPBXType pbxType, JPMSEventListener.ConnectionListener connectionListener,
            JPMSEventListener.DisconnectionListener disconnectionListener, String userAgent) {
        this.disconnectionListener = disconnectionListener;
        this.connectionListener = connectionListener;
        this.appHostHost = appHostHost;
        this.pbxType = pbxType;
        this.userAgent = userAgent;
    }

    public void setOnPbxCheckinListener(JPBXEventListener.PbxCheckinListener listener) {
        on(JPBXEventListener.PbxCheckinListener.class, listener);
    }

    public void setOnPbxCheckoutListener(JPBXEventListener.PbxCheckoutListener listener) {
        on(JPBXEventListener.PbxCheckoutListener.class, listener);
    }

    public void setOnPbxMailboxListener(JPBXEventListener.PbxMailboxListener listener) {
        on(JPBXEventListener.PbxMailboxListener.class, listener);
    }

    public void setOnPbxExcludedRoomListener(JPBXEventListener.PbxExcludedRoomListener listener) {
        on(JPBXEventListener.PbxExcludedRoomListener.class, listener);
    }

    /**
     * clazz must be the exact interface fireEvent asks for, such as
     * JPBXEventListener.PbxCheckinListener.class. A listener stored under any other key is never
     * called.
     */
    public <C extends JPBXEventListener> void on(Class<C> clazz, C listener) {
        listeners.put(clazz, listener);
    }

    /**
     * Removes the listener stored under this class key and does nothing if none is present.
     */
    public void removeEvent(Class<? extends JPBXEventListener> event) {
        listeners.remove(event);
    }

    @SuppressWarnings("unchecked")
    private void fireEvent(Class<? extends JPBXEventListener> clazz, Object data) {
        JPBXEventListener e = listeners.get(clazz);
        if (e != null) {
            e.action(data);
        } else {
            log.info("Não há listener configurado para o evento " + clazz.getCanonicalName());
        }
    }

    /**
     * pbxType and isConnect are stored even when no connection is made. Calling connect(type,
     * false) closes nothing; it only makes isConnected() report false and stops the scheduled
     * reconnects. The call blocks until the handshake completes, 30 s at most. A failure is only
     * printed, and while isConnect is true the scheduled check tries again.
     */
    public synchronized void connect(EPBXType pbxType, boolean isConnect) {
        // Both values are stored before anything else, so restart and the scheduled check reuse
        // them even when this attempt fails.
        this.pbxType = pbxType;
        this.isConnect = isConnect;
        if (isConnect) {
            // isConnect is now true, so this only checks whether the current session is still
            // open.
            if (isConnected()) {
                log.warn("Já existe uma conexão websocket com servidor GuestCenter ativa!!");
                return;
            }
            // Each connect builds a new client. The one-thread scheduler is built once per client.
            final WebSocketStompClient stompClient = configStompClient();
            final String url = appHostHost + "/guestcenter/apphostWS";
            try {
                StompHeaders connectionHeaders = getConnectionHeaders();
                ListenableFuture<StompSession> connect = stompClient.connect(url, headers, connectionHeaders,
                        new MyHandler());
                // Waits at most 30 s. A timeout or a handshake error goes to the catch below and
                // leaves session unchanged.
                session = connect.get(30, TimeUnit.SECONDS);
                // Must run after session is assigned, because subscribeEvents subscribes through
                // that field.
                subscribeEvents();
            } catch (Exception ex) {
                // Every exception ends here and the caller sees none. isConnected stays false, so
                // the next scheduled check tries again.
                ex.printStackTrace();
            }
        }
    }

    private StompHeaders getConnectionHeaders() {
        StompHeaders connectHeaders = new StompHeaders();
        // With a null type the pbx header is sent empty; otherwise it carries the enum constant's
        // name.
        connectHeaders.add("pbx", pbxType == null ? "" : pbxType.name());
        connectHeaders.add("type-user", this.userAgent);
        return connectHeaders;

    }

    private WebSocketStompClient configStompClient() {
        // SockJS gets only the WebSocket transport, so it has no HTTP streaming or polling
        // fallback. The RestTemplate transport below serves only the info request.
        List<Transport> transports = Collections.singletonList(new WebSocketTransport(new StandardWebSocketClient()));
        SockJsClient sockJsClient = new SockJsClient(transports);
        // SockJS protocol frames are encoded and decoded with Jackson.
        sockJsClient.setMessageCodec(new Jackson2SockJsMessageCodec());
        // The SockJS info request that starts the handshake gives up after 30 s, as connect does.
        SimpleClientHttpRequestFactory infoRequests = new SimpleClientHttpRequestFactory();
        infoRequests.setConnectTimeout(30000);
        infoRequests.setReadTimeout(30000);
        sockJsClient.setInfoReceiver(new RestTemplateXhrTransport(new RestTemplate(infoRequests)));

        // Only the first call creates the scheduler. Its single thread runs the heartbeat tasks,
        // and as a daemon it does not keep the JVM running by itself.
        if (taskScheduler == null) {
            taskScheduler = new ThreadPoolTaskScheduler();
            taskScheduler.setPoolSize(1);
            taskScheduler.setThreadNamePrefix("wss-heartbeat-thread-");
            taskScheduler.setDaemon(true);
            taskScheduler.initialize();
        }

        WebSocketStompClient stompClient = new WebSocketStompClient(sockJsClient);
        // The client offers a heartbeat every 30 s and asks the server for one every 30 s. By
        // STOMP rules, each direction then uses the larger of the two sides' values, and the
        // heartbeats are run on taskScheduler.
        stompClient.setDefaultHeartbeat(new long[]{30000, 30000});
        stompClient.setTaskScheduler(taskScheduler);
        return stompClient;
    }

    /**
     * Session lifecycle callbacks. A successful STOMP connect raises the connection listener.
     * Transport and frame errors are only logged, and reconnecting is left to
     * checkIfConnectionIsAlive.
     */
    private class MyHandler extends StompSessionHandlerAdapter {

        @Override
        public void afterConnected(StompSession stompSession, StompHeaders stompHeaders) {
            String sessionId = stompSession.getSessionId();
            log.info("Now connected. SessionID: " + sessionId);
            sendConnectionEvent();
        }

        @Override
        public void handleTransportError(StompSession session, Throwable exception) {
            log.error("Websocket: Transport error.", exception);
        }

        @Override
        public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload,
                Throwable exception) {
            log.error("Websocket: Handle error.", exception);
        }

    }

    /**
     * Subscribes on the current session. Frames are expected as
     * {"timestamp":123,"name":"PBX_CHECKIN","payload":{...}}, with name matching an EEvent
     * constant exactly.
     */
    private void subscribeEvents() throws ExecutionException, InterruptedException {
        session.subscribe("/events-pbx", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders stompHeaders) {
                // Asks for raw bytes, so Spring does no message conversion and handleFrame decodes
                // the JSON itself.
                return byte[].class;
            }

            @Override
            public void handleFrame(StompHeaders stompHeaders, Object o) {
                // The frame is UTF-8 text, whatever the platform's charset.
                String msgAsJson = new String((byte[]) o, StandardCharsets.UTF_8);
                log.info("Received data " + msgAsJson);
                ObjectMapper mapper = new ObjectMapper();
                JsonNode obj;
                try {
                    obj = mapper.readTree(msgAsJson);
                    long timestamp = obj.get("timestamp").asLong();
                    String event = obj.get("name").asText();
                    // toString writes the payload subtree back out as JSON text, which JsonUtil
                    // then reads into a ticket.
                    String payload = obj.get("payload").toString();

                    // The ack is sent before the event name is resolved or handled, so the server
                    // is answered even when dispatch then fails.
                    sendAck(timestamp);

                    // valueOf throws IllegalArgumentException when name is not an EEvent constant.
                    triggerEvent(EEvent.valueOf(event), payload);

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Four events reach a listener: PBX_CHECKIN with a JPBXCheckinTicket, and PBX_CHECKOUT,
     * PBX_MAILBOX and EXCLUDED_ROOM with their own tickets. Any other EEvent is logged at debug
     * level and dropped, and the payload is always logged at info level first.
     */
    private void triggerEvent(EEvent event, String data) {
        log.info("---------EVENTO RECEBIDO: " + event + " ------------------");
        log.info(data);
        log.info("--------------------------------------------------------------");
        switch (event) {
            case PBX_CHECKIN:
                log.info("checkin recebido");
                fireEvent(JPBXEventListener.PbxCheckinListener.class, JsonUtil.fromJson(data, JPBXCheckinTicket.class));
                break;
            case PBX_CHECKOUT:
                log.info("checkout recebido");
                fireEvent(JPBXEventListener.PbxCheckoutListener.class,
                        JsonUtil.fromJson(data, JPBXCheckoutTicket.class));
                break;
            case PBX_MAILBOX:
                log.info("mailbox notification recebido");
                fireEvent(JPBXEventListener.PbxMailboxListener.class, JsonUtil.fromJson(data, JPBXMailboxTicket.class));
                break;
            case EXCLUDED_ROOM:
                log.info("excluded room");
                // An excluded room arrives in the same shape as a checkout, so it is read as a
                // JPBXCheckoutTicket.
                fireEvent(JPBXEventListener.PbxExcludedRoomListener.class,
                        JsonUtil.fromJson(data, JPBXCheckoutTicket.class));
                break;

            default:
                log.debug("Evento " + event + " não tratado. Nada será feito.");
                break;
        }
    }

    /**
     * Sends the frame's timestamp back with response ACK, for example
     * {"timestamp":123,"response":"ACK"}. All of this text is ASCII, so getBytes with the platform
     * charset matches UTF-8.
     */
    private void sendAck(long timestamp) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode obj = mapper.createObjectNode();
        obj.put("timestamp", timestamp);
        obj.put("response", "ACK");
        session.send("/events/response", obj.toString().getBytes());
    }

    /**
     * Raises the disconnection listener before closing, so restart raises it too. The argument
     * then becomes isConnect: true keeps the scheduled reconnects and false stops them. Without an
     * open session it throws IllegalStateException and changes nothing.
     */
    public synchronized void disconnect(boolean isConnect) {
        if (session != null && session.isConnected()) {
            sendDisconnectionEvent();
            session.disconnect();
            session = null;
            this.isConnect = isConnect;
        } else {
            throw new IllegalStateException("Não é possivel desconectar sem possuir uma conexão ativa!!");
        }
    }

    public void setAppHostHost(String appHostHost) {
        this.appHostHost = appHostHost;
    }

    /**
     * Holds one lock throughout, since Java monitors are reentrant. An open session is closed with
     * isConnect kept true, and then connect runs again with the stored type. When isConnect is
     * false, connect only stores values and opens nothing.
     */
    public synchronized void restart() {
        if (isConnected()) {
            disconnect(true);
        }
        connect(pbxType, isConnect);
    }

    public String getAppHostHost() {
        return appHostHost;
    }

    /**
     * Needs all three, so after connect(type, false) this is false even over an open session.
     */
    public boolean isConnected() {
        return session != null && session.isConnected() && isConnect;
    }

    @Scheduled(fixedRate = 10000, initialDelay = 10000)
    public synchronized void checkIfConnectionIsAlive() {
        if (!this.isConnected() && isConnect) {
            sendDisconnectionEvent();
            log.info("Perdeu comunicação WS, tentando reconectar...");
            connect(pbxType, isConnect);
        }
    }

    /**
     * Passes null as data, and does nothing when no listener was given.
     */
    private void sendDisconnectionEvent() {
        if (disconnectionListener != null) {
            disconnectionListener.action(null);
        }
    }

    /**
     * Called from MyHandler.afterConnected with null data, and does nothing without a listener.
     */
    private void sendConnectionEvent() {
        if (connectionListener != null) {
            connectionListener.action(null);
        }
    }

}
