/*
 * Dispatches each event the SDK pushes by its type field. Connection state goes straight into
 * AppContext, device status and the firmware update prompt are handed to the main thread through
 * one Handler, and everything else becomes MessageSender codes that screens listen for. Pushed
 * messages are parsed and stored before they are announced, and some also reload the device list
 * or signal a family change. Unknown types are ignored.
 */
package com.garrevan.garrevan.adapter;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garrevan.base.core.MessageSender;
import com.garrevan.base.domain.DeviceInfo;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.MessageUtil;
import com.garrevan.garrevan.manager.AppSession;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.view.ModuleView;
import com.garrevan.view.device.DeviceViewUpdater;
import com.ixritec.machtalk.manager.MessageManager;
import com.ixritec.machtalk.manager.message.channel.UpdateMessage;
import com.ixritec.machtalk.manager.message.channel.UpdateProgressMessage;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Turns the SDK's pushed events into the app's messages: device status (applied through
 * DeviceViewUpdater, 9002), pushed messages (MSG table, 9017), kick-out (1009), Wi-Fi bind results
 * (3014 / 3015), firmware progress (9009), brand reports (1034 / 1035); newer firmware for a device
 * opens the update prompt (ModuleView).
 */
public class ClientMsgListener implements MessageManager.MsgListener {
    /**
     * Status changes and the update prompt are posted to the main thread through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void onMessage(final JSONObject msg) {
        switch (msg.optString("type")) {
            case "connect":
                // A missing connected flag reads as false.
                AppContext.serverConnected = msg.optBoolean("connected");
                break;
            case "status":
                // Status from a device that is not in DeviceService's list is dropped.
                final DeviceInfo device = DeviceService.getInstance().getDevice(msg.optString("from"));
                if (device != null) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Without an online key, the device keeps its current state.
                            device.setOnline(msg.optBoolean("online", device.isOnline()));
                            DeviceViewUpdater.updateStatus(device, msg);
                        }
                    });
                }
                break;
            case "msg":
                onPushedMessage(msg.optJSONObject("msg"));
                break;
            case "kickout":
                // The token is cleared before 1009 goes out, so screens reacting to 1009 already
                // see a signed-out session.
                AppSession.setToken("");
                MessageSender.sendMsg(1009, msg.optString("msg"));
                break;
            case "bind":
                // The device list is reloaded before 3014 is sent; a missing code reads as 0 and
                // counts as success.
                if (msg.optInt("code") == 0) {
                    DeviceService.getInstance().loadDevices();
                    MessageSender.sendMsg(3014);
                } else {
                    MessageSender.sendMsg(3015, msg.optString("msg"));
                }
                break;
            case "progress":
                MessageSender.sendMsg(9009, new UpdateProgressMessage(msg.optString("from"), msg.optInt("progress")));
                // At 100 the firmware update is done, so the device's version info is fetched
                // again into DeviceCache.
                if (msg.optInt("progress") == 100) {
                    DeviceDataManager.requestVersionInfo(msg.optString("from"));
                }
                break;
            case "update":
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application
                // context rather than from an activity.
                final Intent prompt = new Intent(AppContext.application, ModuleView.class)
                        .putExtra("moduleInfo", new UpdateMessage(msg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.application.startActivity(prompt);
                    }
                });
                break;
            case "report":
                // A missing code reads as -1, so only an explicit 0 gives 1034.
                MessageSender.sendMsg(msg.optInt("code", -1) == 0 ? 1034 : 1035, msg);
                break;
            default:
                break;
        }
    }

    /** Stores the message, sends 9017 with its JSON; device and family changes also reload their lists. */
    private void onPushedMessage(JSONObject json) {
        // A missing msg object reaches parseMsg as the text "null"; a message that cannot be
        // parsed is neither stored nor announced.
        Msg msg = MessageUtil.parseMsg(String.valueOf(json));
        if (msg == null) {
            return;
        }
        MessageUtil.save(msg);
        MessageSender.sendMsg(9017, json.toString());
        // A null officialId matches neither test, since contains(null) is false here and
        // String.valueOf gives "null".
        if (Arrays.asList("unbind", "reset", "share").contains(msg.getOfficialId())) {
            DeviceService.getInstance().loadDevices();
            MessageSender.sendMsg(2003);
        } else if (String.valueOf(msg.getOfficialId()).startsWith("family")) {
            MessageSender.sendMsg(3043);
        }
    }
}
