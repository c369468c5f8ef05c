/*
 * Singleton that holds the menu's visible flag and builds MenuMessage commands, which go straight
 * to the SDK's message manager. Nothing here reads the flag or waits for a reply.
 */
package com.garrevan.view.manager;

import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.socket.message.MenuMessage;

/**
 * The device panel's cloud menu: whether it is shown, and the commands it sends to the device.
 */
public class MenuManager {
    private static final MenuManager instance = new MenuManager();
    private boolean visible;

    public static MenuManager getInstance() {
        return instance;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Only stores the flag; callers read it back through isVisible.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Runs menu entry menuId on the device; cmdParam goes as the command's step.
     */
    public void execCmd(String deviceId, String deviceType, String menuId, String cmdParam) {
        MenuMessage msg = new MenuMessage(deviceId);
        msg.setCmd(menuId);
        msg.setStep(cmdParam);
        MachtalkSDK.getMessageManager().sendMsg(msg);
    }

    /**
     * Sends the command alone, without the step that execCmd sets.
     */
    public void transmitCmd(String cmd, String deviceId) {
        MenuMessage msg = new MenuMessage(deviceId);
        msg.setCmd(cmd);
        MachtalkSDK.getMessageManager().sendMsg(msg);
    }
}
