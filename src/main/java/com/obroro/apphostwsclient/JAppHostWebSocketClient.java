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
import com.obroro.apphostwsclient.listeners.JEventListener;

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
 * Implementação para *WS* do AppHost Server. Esta lib visa encurtar o que seria necessário para a comunicação com
 * o módulo do AppHost Middleware
 */
public class JAppHostWebSocketClient {

    private StompSession session;
    private final WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
    private final Logger log = Logger.getLogger(JAppHostWebSocketClient.class);
    private String appHostHost;
    private final EPMS pms;
    private final JEventListener.ConnectionListener connectionListener;
    private final JEventListener.DisconnectionListener disconnectionListener;
    private boolean wsSecure;
    private ThreadPoolTaskScheduler taskScheduler;

    /**
     * Cria um Object do tipo Client para se comunicar via WebSocket
     * @param appHostHost O host onde esta disponibilizado o AppHost Server
     * @param pms O PMS do cliente
     */
    public JAppHostWebSocketClient(String appHostHost, EPMS pms, boolean webSocketSecure) {
        // This is the only shortcut constructor that lets the caller choose webSocketSecure. The
        // others always start with plain HTTP.
        this(appHostHost, pms, null, null, 60, webSocketSecure);
    }

    /**
     * Cria um Object do tipo Client para se comunicar via WebSocket
     * @param appHostHost O host onde esta disponibilizado o AppHost Server
     * @param pms O PMS do cliente
     * @param connectionListener Um listener que retornará a ocorrência de "conexão com sucesso" ao server.
     *                           É opcional e pode ser passado *null*
     */
    public JAppHostWebSocketClient(String appHostHost, EPMS pms, JEventListener.ConnectionListener connectionListener) {
        this(appHostHost, pms, connectionListener,null, 60, false);
    }

    /**
     * Cria um Object do tipo Client para se comunicar via WebSocket
     * @param appHostHost O host onde esta disponibilizado o AppHost Server
     * @param pms O PMS do cliente
     * @param connectionListener Um listener que retornará a ocorrência de "conexão com sucesso" ao server.
     *                           É opcional e pode ser passado *null*
     * @param disconnectionListener Um listener que retornará a ocorrência de "desconexão com sucesso" ao server.
     *                              É opcional e pode ser passado *null*
     */
    public JAppHostWebSocketClient(String appHostHost, EPMS pms, JEventListener.ConnectionListener connectionListener, JEventListener.DisconnectionListener disconnectionListener) {
        this(appHostHost, pms, connectionListener, disconnectionListener, 60, false);
    }

    /**
     * Cria um Object do tipo Client para se comunicar via WebSocket
     * @param appHostHost O host onde esta disponibilizado o AppHost Server
     * @param pms O PMS do cliente
     */
    public JAppHostWebSocketClient(String appHostHost, EPMS pms) {
        this(appHostHost, pms, null, null, 60, false);
    }

    /**
     * Cria um Object do tipo Client para se comunicar via WebSocket
     * @param appHostHost O host onde esta disponibilizado o AppHost Server
     * @param pms O PMS do cliente
     * @param connectionListener Um listener que retornará a ocorrência de "conexão com sucesso" ao server.
     *                           É opcional e pode ser passado *null*
     * @param disconnectionListener Um listener que retornará a ocorrência de "desconexão com sucesso" ao server.
     *                              É opcional e pode ser passado *null*
     * @param initialDelayIsAlive Tempo inicial para executar a verificação de disponibilidade da conexão
     */
    public JAppHostWebSocketClient(String appHostHost, EPMS pms, JEventListener.ConnectionListener connectionListener, JEventListener.DisconnectionListener disconnectionListener, long initialDelayIsAlive, boolean webSocketSecure) {
        this.disconnectionListener = disconnectionListener;
        this.connectionListener = connectionListener;
        this.appHostHost = appHostHost;
        this.pms = pms;
        this.wsSecure = webSocketSecure;

        final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        });
        // The alive check starts here, before connect() is ever called, so the first tick connects
        // the client by itself if nobody else has. The first run is after initialDelayIsAlive
        // seconds and then every 60 seconds. Every constructor except the last passes 60. The
        // executor has a single daemon thread, so checks never overlap and it never keeps the
        // program up.
        scheduler.scheduleAtFixedRate(() -> {
            // A tick that throws is logged, so it can't cancel the ticks that follow.
            try {
                checkIfConnectionIsAlive();
            } catch (RuntimeException ex) {
                log.error("", ex);
            }
        }, initialDelayIsAlive, 60, TimeUnit.SECONDS);
    }

    private final Map<Class<? extends JEventListener>, JEventListener> listeners = Collections.synchronizedMap(new HashMap<>());

    /**
     * Com esse método vc pode setar seus listeners manualmente, e remover os prontos
     * @param clazz Key Para buscar na *Map*
     * @param listener Evento que pode ser configurado
     * @param <C> Classe que deriva de *JEventListener*
     */
    public <C extends JEventListener> void on(Class<C> clazz, C listener) {
        // Registering the same class again replaces the earlier listener.
        listeners.put(clazz, listener);
    }

    /**
     * Pode remover qualquer evento da Map, inclusive os setados no construtor da *JAppHostWebSocketClient*
     * @param event Key Para buscar na *Map*
     */
    public void removeEvent(Class<? extends JEventListener> event) {
        listeners.remove(event);
    }

    /**
     * Each listener class holds at most one listener. An event with no listener is only logged and
     * then dropped.
     */
    private void fireEvent(Class<? extends JEventListener> clazz, Object data) {
        JEventListener e = listeners.get(clazz);
        if(e != null) {
            e.action(data);
        } else {
            System.out.println("Não há listener configurado para o evento "+clazz.getCanonicalName());
        }
    }

    public void setOnCheckinReceivedListener(JEventListener.CheckinEventListener listener) {
        on(JEventListener.CheckinEventListener.class, listener);
    }

    public void setOnCheckoutReceivedListener(JEventListener.CheckoutEventListener listener) {
        on(JEventListener.CheckoutEventListener.class, listener);
    }

    public void setOnRoomUpdateListener(JEventListener.RoomUpdateEventListener listener) {
        on(JEventListener.RoomUpdateEventListener.class, listener);
    }

    public void setOnRoomChangeListener(JEventListener.RoomChangeEventListener listener) {
        on(JEventListener.RoomChangeEventListener.class, listener);
    }

    public void setOnDataChangeListener(JEventListener.DataChangeEventListener listener) {
        on(JEventListener.DataChangeEventListener.class, listener);
    }

    /**
     * Realiza a conexão do *Client* para o *WS* do AppHost Server utilizando o método *HTTP* do *URL*
     */
    public synchronized void connect() {
        // Calling this twice throws. restart() disconnects first to avoid that.
        if(isConnected()) {
            throw new IllegalStateException("Já existe uma conexão ativa!!");
        }

        WebSocketStompClient stompClient = configStompClient();

        String url = "http://" + appHostHost + "/guestcenter/apphostWS";
        if(wsSecure) {
            url = "https://" + appHostHost + "/guestcenter/apphostWS";
        }

        try {
            StompHeaders connectionHeaders = getConnectionHeaders();

            ListenableFuture<StompSession> connect = stompClient.connect(url, this.headers, connectionHeaders, new MyHandler());
            // This blocks until the STOMP handshake ends, 30 s at most. afterConnected can run
            // before this assignment, so isConnected() may still be false inside the connection
            // listener.
            session = connect.get(30, TimeUnit.SECONDS);

            // This must come after session is assigned, because subscribeEvents uses the field.
            subscribeEvents();

        } catch (ExecutionException | InterruptedException | TimeoutException ex) {
            // The cause of an InterruptedException or a TimeoutException is normally null, so an
            // interrupt or a timeout falls through to the else branch and is only printed.
            Throwable t = ex.getCause();
            // An HTTP 301 is taken to mean the server wants HTTPS. wsSecure is switched on and
            // connect() is called again, so the retry builds an https URL. The flag stays true for
            // all later connects.
            if(t instanceof HttpServerErrorException && ((HttpServerErrorException) t).getStatusCode() ==
                    HttpStatus.MOVED_PERMANENTLY) {
                System.out.println("Tentando conectar em HTTPS com HTTP");
                this.wsSecure = true;
                connect();
            } else {
                System.out.println(ex);
                ex.printStackTrace();
            }
        }
    }

    private StompHeaders getConnectionHeaders() {
        StompHeaders connectHeaders = new StompHeaders();
        // A null pms is sent as an empty header value rather than leaving the header out.
        connectHeaders.add("pms", pms == null ? "" : pms.name());
        return connectHeaders;
    }

    private WebSocketStompClient configStompClient() {
        // SockJS is given only the WebSocket transport, so it has no HTTP streaming or polling
        // fallback.
        List<Transport> transports = Collections.singletonList(new WebSocketTransport(new StandardWebSocketClient()));
        SockJsClient sockJsClient = new SockJsClient(transports);
        sockJsClient.setMessageCodec(new Jackson2SockJsMessageCodec());
        // The SockJS info request that starts the handshake gives up after 30 s, as connect does.
        SimpleClientHttpRequestFactory infoRequests = new SimpleClientHttpRequestFactory();
        infoRequests.setConnectTimeout(30000);
        infoRequests.setReadTimeout(30000);
        sockJsClient.setInfoReceiver(new RestTemplateXhrTransport(new RestTemplate(infoRequests)));

        // One scheduler per client, built on the first connect, serves the heartbeats of each
        // session in turn.
        if (taskScheduler == null) {
            taskScheduler = new ThreadPoolTaskScheduler();
            taskScheduler.setPoolSize(1);
            taskScheduler.setThreadNamePrefix("wss-heartbeat-thread-");
            taskScheduler.setDaemon(true);
            // The scheduler must be initialized before the STOMP client uses it for heartbeats.
            taskScheduler.initialize();
        }

        WebSocketStompClient stompClient = new WebSocketStompClient(sockJsClient);
        // The client sends a heartbeat every 30000 ms and expects one from the server at the same
        // interval.
        stompClient.setDefaultHeartbeat(new long[] {30000, 30000});
        stompClient.setTaskScheduler(taskScheduler);
        return stompClient;
    }

    private void subscribeEvents() throws ExecutionException, InterruptedException {
        session.subscribe("/events", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders stompHeaders) {
                // The payload is asked for as raw bytes so this handler can parse the JSON itself.
                return byte[].class;
            }

            @Override
            public void handleFrame(StompHeaders stompHeaders, Object o) {
                // The frame is UTF-8 text, whatever the platform's charset.
                String msgAsJson = new String((byte[]) o, StandardCharsets.UTF_8);
                System.out.println("Received data " + msgAsJson);

                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode obj = mapper.readTree(msgAsJson);
                    // The message must carry timestamp, name and payload. payload is turned back
                    // into JSON text so fromJson can bind it to the ticket class of the event.
                    long timestamp = obj.get("timestamp").asLong();
                    String event = obj.get("name").asText();
                    String payload =  obj.get("payload").toString();

                    // The ACK is sent before dispatch. An exception thrown by fromJson or by a
                    // listener therefore never prevents the server from getting the ACK for this
                    // timestamp.
                    sendAck(timestamp);
                    triggerEvent(EEvent.fromName(event), payload);

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void triggerEvent(EEvent eventName, String data) {
        System.out.println("---------EVENTO RECEBIDO: "+eventName+" ------------------");
        System.out.println(data);
        System.out.println("--------------------------------------------------------------");

        switch (eventName) {
            case ROOM_STATUS:
                fireEvent(JEventListener.RoomStatusEventListener.class, fromJson(data, JRoomStatusTicket.class));
                break;
            case MINIBAR:
                fireEvent(JEventListener.MinibarEventListener.class, fromJson(data, JMinibarTicket.class));
                break;
            case ALARM_CLOCK:
                fireEvent(JEventListener.AlarmClockEventListener.class, fromJson(data, JAlarmClockTicket.class));
                break;
            case CHARGING:
                fireEvent(JEventListener.NewChargingReceivedListener.class, fromJson(data, JChargingTicket.class));
                break;
            case CHECKIN:
                fireEvent(JEventListener.CheckinEventListener.class, fromJson(data, JCheckinTicket.class));
                break;
            case CHECKOUT:
                fireEvent(JEventListener.CheckoutEventListener.class, fromJson(data, JCheckoutTicket.class));
                break;
            case ROOM_CHANGE:
                fireEvent(JEventListener.RoomChangeEventListener.class, fromJson(data, JRoomChangeTicket.class));
                break;
            case ROOM_UPDATE:
                fireEvent(JEventListener.RoomUpdateEventListener.class, fromJson(data, JRoomUpdateTicket.class));
                break;
            case ROOM_NOTE:
                fireEvent(JEventListener.RoomNoteEventListener.class, fromJson(data, JRoomNote.class));
                break;
            case PMS_CONNECTION:
                fireEvent(JEventListener.PMSConnectionListener.class, fromJson(data, JPMSConnectionStatus.class));
                break;
            case DATA_CHANGE:
                fireEvent(JEventListener.DataChangeEventListener.class, fromJson(data, JCheckinTicket.class));
                break;
            default:
                System.out.println("Evento "+eventName+" não tratado. Nada será feito.");
        }
    }

    /**
     * A new mapper with the Joda module is built on every call so Joda date-time fields in the
     * tickets can be read. A parse failure is rethrown unchecked, which handleFrame does not
     * catch, since it only catches IOException.
     */
    private <T> T fromJson(final String json, Class<T> clazz) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            mapper.registerModule(new JodaModule());
            return mapper.readValue(json, clazz);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    private void sendAck(long timestamp) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode obj = mapper.createObjectNode();
        obj.put("timestamp", timestamp);
        obj.put("response", "ACK");
        session.send("/events/response", obj.toString().getBytes());
    }

    /**
     * Desconecta o client da conexão existente com o AppHost, caso exista
     */
    public synchronized void disconnect() {
        // This throws when no session is active. Callers that do not know the state should check
        // isConnected() first, as restart() does.
        if(session == null || !session.isConnected()) {
            throw new IllegalStateException("Não é possivel desconectar sem possuir uma conexão ativa!!");
        }

        this.session.disconnect();
    }

    /**
     * Pode-se setar o Host da conexão
     * @param appHostHost Nova Url/IP
     */
    public void setAppHostHost(String appHostHost) {
        this.appHostHost = appHostHost;
    }

    /**
     * Reinicia o client
     */
    public synchronized void restart() {
        // The connection is only closed if one is active, so restart also works as a plain
        // connect.
        if(isConnected()) {
            disconnect();
        }

        connect();
    }

    public String getAppHostHost() {
        return this.appHostHost;
    }

    public boolean isConnected() {
        return session != null && session.isConnected();
    }

    /**
     * This also runs on the scheduler thread. While the client is disconnected, every tick fires
     * the disconnection listener again and retries. connect() catches ExecutionException,
     * InterruptedException and TimeoutException. Any other exception escaping this method is
     * logged by the scheduled task, which keeps running.
     */
    public synchronized void checkIfConnectionIsAlive() {
        if(!isConnected()) {
            sendDisconnectionEvent();
            System.out.println("Perdeu comunicação WS, tentando reconectar...");
            connect();
        }
    }

    private void sendDisconnectionEvent() {
        if(disconnectionListener != null) {
            disconnectionListener.action(null);
        }
    }

    private void sendConnectionEvent() {
        if(connectionListener != null) {
            connectionListener.action(null);
        }
    }

    /*-------------------------------------Stomp Session Handler ------------------------------------*/

    private class MyHandler extends StompSessionHandlerAdapter {

        /**
         * This runs on a STOMP client thread, not on the caller of connect(). That is where the
         * connection listener is fired.
         */
        public void afterConnected(StompSession stompSession, StompHeaders stompHeaders) {

            String sessionId = stompSession.getSessionId();
            System.out.println("Now connected. SessionID: " + sessionId);

            sendConnectionEvent();
        }

        public void handleTransportError(StompSession session, Throwable exception) {
            System.out.println("Websocket: Transport error.");
            super.handleTransportError(session, exception);
        }

        public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {
            System.out.println("Websocket: Handle error.");
            super.handleException(session, command, headers, payload, exception);
        }
    }
}
