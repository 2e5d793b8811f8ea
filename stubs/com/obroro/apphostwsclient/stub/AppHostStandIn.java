/*
 * Stand-in for the app host server, which can't be had here; it is not that server. It is Spring's
 * own STOMP simple broker over SockJS on the two endpoints the clients use, fed from standard input.
 * It prints each CONNECT's pms, pbx and type-user headers and each frame a client subscribes to or
 * sends (the ACKs on /events/response). Each input line "DESTINATION NAME PAYLOAD_JSON" goes out to
 * DESTINATION as the bytes of {"timestamp":T,"name":NAME,"payload":PAYLOAD_JSON}, T the current
 * time in ms. It listens on server.port, 80 by default.
 */
package com.obroro.apphostwsclient.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.broker.SimpleBrokerMessageHandler;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ExecutorChannelInterceptor;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

@SpringBootApplication
@EnableWebSocketMessageBroker
public class AppHostStandIn implements WebSocketMessageBrokerConfigurer {

    /** The lines printed for the clients' frames, in order, for the tests to read. */
    public static final BlockingQueue<String> SEEN = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws IOException {
        ConfigurableApplicationContext context = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().split("\\s+", 3).length < 3) {
                System.out.println("Use: DESTINATION NAME PAYLOAD_JSON");
            } else {
                publish(context, line);
            }
        }
    }

    public static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(AppHostStandIn.class).properties("server.port=80").run(args);
    }

    /** Sends one input line to its destination and returns the frame's timestamp. */
    public static long publish(ApplicationContext context, String line) {
        String[] parts = line.trim().split("\\s+", 3);
        long timestamp = System.currentTimeMillis();
        String frame = "{\"timestamp\":" + timestamp + ",\"name\":\"" + parts[1] + "\",\"payload\":" + parts[2] + "}";
        // Marked as JSON text: SockJS carries text frames only, not application/octet-stream.
        SimpMessageHeaderAccessor headers = SimpMessageHeaderAccessor.create();
        headers.setContentType(MimeTypeUtils.APPLICATION_JSON);
        context.getBean(SimpMessagingTemplate.class).send(parts[0],
                MessageBuilder.createMessage(frame.getBytes(StandardCharsets.UTF_8), headers.getMessageHeaders()));
        return timestamp;
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint("/guestcenter/apphostWS", "/voicemail-api/apphostVmailWS").withSockJS();
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // With a scheduler the broker offers heartbeats, as the clients ask for.
        ThreadPoolTaskScheduler heartbeats = new ThreadPoolTaskScheduler();
        heartbeats.initialize();
        // A prefix: it also covers /events-pbx, /events-pbx-vc, /events-todo and /events/response.
        registry.enableSimpleBroker("/events").setTaskScheduler(heartbeats);
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        registration.interceptors(new ExecutorChannelInterceptor() {
            @Override
            public void afterMessageHandled(Message<?> message, MessageChannel channel, MessageHandler handler, Exception ex) {
                // Printed once the broker has handled the frame, so a subscription seen is in place.
                if (handler instanceof SimpleBrokerMessageHandler) {
                    print(StompHeaderAccessor.wrap(message), message.getPayload());
                }
            }
        });
    }

    private static void print(StompHeaderAccessor stomp, Object payload) {
        String line;
        if (stomp.getCommand() == StompCommand.CONNECT) {
            line = "CONNECT pms=" + stomp.getFirstNativeHeader("pms") + " pbx=" + stomp.getFirstNativeHeader("pbx")
                    + " type-user=" + stomp.getFirstNativeHeader("type-user");
        } else if (stomp.getCommand() == StompCommand.SUBSCRIBE) {
            line = "SUBSCRIBE " + stomp.getDestination();
        } else if (stomp.getCommand() == StompCommand.SEND) {
            line = "SEND " + stomp.getDestination() + " " + new String((byte[]) payload, StandardCharsets.UTF_8);
        } else {
            return;
        }
        System.out.println(line);
        SEEN.add(line);
    }
}
