package com.obroro.apphostwsclient.listeners;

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

/**
 * Default listener definition.
 *
 * @param <T> Type of the event passed to the listener.
 */
public interface JEventListener<T> {

  /**
   * Method executed when listener is triggered.
   *
   * @param event Event caught and passed to the listener.
   */
  void action(T event);

  /**
   * Listener invoked when the client connects to the WebSocket
   * server.
   */
  interface ConnectionListener extends JEventListener<Void> {

  }

  /**
   * Listener invoked when the client disconnects from the WebSocket
   * server.
   */
  interface DisconnectionListener extends JEventListener<Void> {
  }

  /**
   * Listener invoked when there is a PMS connection status update.
   */
  interface PMSConnectionListener extends JEventListener<JPMSConnectionStatus> {

  }

  /**
   * Listener invoked when a room note is received.
   */
  interface RoomNoteEventListener extends JEventListener<JRoomNote> {
  }

  /**
   * Listener invoked when there is a room update.
   */
  interface RoomUpdateEventListener extends JEventListener<JRoomUpdateTicket> {

  }

  /**
   * Listener invoked when there is a room change.
   */
  interface RoomChangeEventListener extends JEventListener<JRoomChangeTicket> {

  }

  /**
   * Listener invoked when a checkout is made.
   *
   */
  interface CheckoutEventListener extends JEventListener<JCheckoutTicket> {

  }

  /**
   * Listener invoked when a guest data change is made.
   */
  interface DataChangeEventListener extends JEventListener<JCheckinTicket> { }

  /**
   * Listener invoked when a checkin is made.
   */
  interface CheckinEventListener extends JEventListener<JCheckinTicket> {

  }

  /**
   * Listener invoked when there is a change in the status of the room.
   *
   */
  interface RoomStatusEventListener extends JEventListener<JRoomStatusTicket> {

  }

  /**
   * Listener invoked when it receives a new charge from a room.
   */
  interface NewChargingReceivedListener extends JEventListener<JChargingTicket> {
  }

  /**
   * Listener invoked when there is a minibar update.
   */
  interface MinibarEventListener extends JEventListener<JMinibarTicket> {

  }

  /**
   * Listener invoked when there is an alarm clock set or update.
   */
  interface AlarmClockEventListener extends JEventListener<JAlarmClockTicket> {

  }

}
