/*
 * Spring's in-memory simple broker does the /topic fan-out, so no external message broker is
 * needed and subscriptions live only as long as the application.
 */
package autobot.app.admin.socket;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP over /ws: nodes and the admin send to /app/... and subscribe to /topic/...
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // Origin pattern "*" accepts the handshake from pages served on any origin.
        registry.addEndpoint("/ws").setAllowedOriginPatterns("*");
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry.enableSimpleBroker("/topic");
        // With this prefix, a send to /app/join-exam reaches a message-handling method rather than
        // going straight to the broker.
        registry.setApplicationDestinationPrefixes("/app");
    }
}
