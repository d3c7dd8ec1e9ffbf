/*
 * Runs a yes/no prompt and, after a yes, reads a token and a user name through TextInputScreen.
 * With both in hand it keeps them in static fields and sets enabled. Each change of state shows a
 * message scene and then calls save, which writes the flag and the strings to a record store.
 */
package unnamed;

import java.io.DataOutputStream;

public final class SocialConfig {
    public static boolean enabled;
    public static String accessToken;
    public static String userName;


    /**
     * A null from either input returns early and leaves every field as it was. The token and name
     * are stored only when both are given.
     */
    public static void load() throws Exception {
        boolean enable = GameScene.runSceneSkipping(Strings.getString(5, 1), false);
        if (enable) {
            String token = readAccessToken();
            if (token == null) {
                return;
            }
            String user = readUserName();
            if (user == null) {
                return;
            }
            accessToken = token;
            userName = user;
            enabled = true;
            enable();
        }
    }

    private static void enable() throws Exception {
        enabled = true;
        persistEnabled();
    }

    public static void disable() throws Exception {
        enabled = false;
        persistDisabled();
    }

    /**
     * Shows a message scene first and saves only after it closes, whatever key closed it.
     */
    private static void persistEnabled() throws Exception {
        GameScene.runScene(Strings.getString(5, 4), false);
        save();
    }

    private static void persistDisabled() throws Exception {
        GameScene.runScene(Strings.getString(5, 5), false);
        save();
    }

    private static String readAccessToken() throws Exception {
        TextInputScreen screen = new TextInputScreen(Strings.getString(5, 6), 30, 2);
        screen.run();
        String result = screen.result;
        screen.dispose();
        return result;
    }

    private static String readUserName() throws Exception {
        TextInputScreen screen = new TextInputScreen(Strings.getString(5, 7), 25, 2);
        screen.run();
        String result = screen.result;
        screen.dispose();
        return result;
    }

    /**
     * Returns the answer to a yes/no prompt; nothing is read from the store.
     */
    public static boolean hasStoredData() throws Exception {
        return GameScene.runSceneSkipping(Strings.getString(5, 8), false);
    }

    /**
     * Creates the store if it is missing. It then writes a boolean and, only when enabled, the
     * token and the user name as UTF strings, so a reader must read the flag first. Any exception
     * is printed and not passed on.
     */
    private static void save() {
        try {
            SaveFile store = new SaveFile("facebook.cfg");
            if (!store.exists()) {
                store.createStore();
            }
            DataOutputStream out = new DataOutputStream(new RecordOutputStream(store));
            try {
                out.writeBoolean(enabled);
                if (enabled) {
                    out.writeUTF(accessToken);
                    out.writeUTF(userName);
                }
            } finally {
                // Closed in finally, so the stream is closed even when a write fails.
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
