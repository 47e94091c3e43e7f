/*
 * Presents a cover menu of six rows, moved with UP/DOWN keys or picked by touching the button
 * strip, and turns the choice into overlay dialogs, queued messages or login calls on GameCanvas.
 * The first three rows run a one-time network test through GameScreen2.fetchUa when no "ua_finish"
 * record exists, then show a settings dialog whose confirm button queues "setted". processMessages
 * routes that message, and the "wel_usr"/"wel_pwd" input replies, through handleMessage, which
 * acts on the row still held in selected. The account flow needs "wel_usr" before "wel_pwd",
 * because the password step reads the userName left by the first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CoverScreen implements GameScreen {
    public Image coverImage;
    public Image buttonImage;
    public Image chooseImage;
    /**
     * Highlighted row, 0 to 5; the key handler wraps it at both ends and the pointer handler sets
     * it from the touched row. handleMessage reads it later, so it must still name the row that
     * opened the settings dialog when "setted" arrives.
     */
    public int selected;
    /**
     * Indexed by GameCanvas.settingLevel in showInfo and by position in the network menu, so
     * settingLevel must stay within 0..2.
     */
    public String[] networkNames = new String[]{"网络A","网络B","高速"};
    /**
     * Account name from the first input step; kept between the "wel_usr" and "wel_pwd" replies and
     * cleared when a step is abandoned.
     */
    public String userName;
    /**
     * Read by showInfo: when true the settings dialog also lists the stored user name and
     * password.
     */
    public static boolean detailed = false;

    public CoverScreen() {
        coverImage = GameCanvas.createImageFromResource("cover");
        buttonImage = GameCanvas.createImageFromResource("anniu");
        chooseImage = GameCanvas.createImageFromResource("choose");
        String tmp = GameCanvas.getRecord("usr");
        if (tmp == null || tmp.startsWith("\u001f")) {
            selected = 0;
        } else {
            selected = 1;
        }
    }

    public final int handleKey(int key) {
        int ga = GameCanvas.instance.getGameAction(key);
        // Raw key codes -6 and -7 are handled the same as FIRE.
        if (ga == Canvas.FIRE || key == -6 || key == -7) {
            if (selected < 3) {
                if (GameCanvas.getRecord("ua_finish") == null) {
                    // The fifth dot-separated token of the version string decides whether the test
                    // is skipped: if it is longer than ten characters and starts with "1", network
                    // becomes -2 and no test runs.
                    String version = GameCanvas.instance.getVersion(null);
                    int network = -1;
                    GameCanvas.instance.initTokenizer(version, 0, ".");
                    int idx = 0;
                    String token = null;
                    // Counts tokens and stops at the fifth, so token holds the fifth one only when
                    // idx reaches 5; with fewer tokens token ends null and the idx check below
                    // keeps it from being read.
                    while ((token = GameCanvas.instance.nextToken()) != null) {
                        idx++;
                        if (idx == 5) {
                            break;
                        }
                    }
                    if (idx == 5) {
                        if (token.length() > 10 && token.startsWith("1")) {
                            network = -2;
                        }
                    }
                    // ua_ed0 is checked last so it wins: with neither record the test uses network
                    // 0, with only ua_ed0 stored it uses 1, and with both stored network stays -1
                    // and the info dialog shows directly.
                    if (network == -1) {
                        if (GameCanvas.getRecord("ua_ed1") == null) network = 1;
                        if (GameCanvas.getRecord("ua_ed0") == null) network = 0;
                    }
                    if (network >= 0) {
                        // The overlay is reset to a single waiting notice before the test starts;
                        // showInfo runs later, when the "<r>finish_getua" message arrives.
                        GameCanvas.overlay.active = false;
                        GameCanvas.overlay.lines.removeAllElements();
                        GameCanvas.overlay.lines.addElement("{link}网络测试   第一次启动客户端需要做网络测试。整个测试可能需要1到2分钟。"+((char)26)+"   {:-)}请耐心等待。");
                        GameCanvas.overlay.layout();
                        GameScreen2.fetchUa(network, null);
                        return -1000;
                    }
                }
                showInfo();
            } else { 
                if (selected == 3) {
                    // The menu preselects the current settingLevel and adds one "[i]" entry per
                    // network name, e.g. "|[0]{@70}  " followed by the first name.
                    String menu = "<menu(bg)(sel:"+GameCanvas.settingLevel+")(x:"+(char)27+"<setting)>请选择网络";
                    for (int i=0;i<networkNames.length;i++) {
                        menu += "|["+i+"]{@70}  "+networkNames[i];
                    }
                    GameCanvas.messages.addElement(menu);
                    return -1000;
                }
                if (selected == 4) {
                    // help
                    byte[] help = GameCanvas.readResource("help");
                    // The help resource is decoded in place with a key taken from its own length,
                    // e.g. a 300-byte resource uses 300&255 = 44; a failed UTF-8 conversion is
                    // swallowed and no dialog appears.
                    GameCanvas.xorChain(help,(byte)(help.length&255));
                    try {
                        GameCanvas.overlay.showDialog("<pmg(i)>{@70}帮助信息"+(char)29+(new String(help,"UTF-8")).trim());
                    }
                    catch (Exception e) {
                    }
                } else {
                    // Row 5 ends the MIDlet.
                    GameCanvas.midlet.notifyDestroyed();
                }
            }
        } else if (ga == Canvas.UP) {
            // Wraps 0 up to 5 and 5 down to 0.
            selected--;
            if (selected < 0) {
                selected = 5;
            }
        } else if (ga == Canvas.DOWN) {
            selected++;
            if (selected > 5) {
                selected = 0;
            }
        }
        return -1000;
    }

    public final void handlePointer(int x, int y) {
        // The hit area is the button strip at the lower right, from 231 minus the image width to
        // 272 minus it, ending 19 pixels above the 320-pixel bottom.
        if (GameCanvas.inRect(240-buttonImage.getWidth()-9,240-buttonImage.getWidth()+32,320-buttonImage.getHeight()-19,320-19)) {
            // Rows are 20 pixels high from the strip's top, e.g. a touch 45 pixels below it gives
            // row 2.
            selected = (y - (320-buttonImage.getHeight() - 19))/20;
            if (selected < 3) {
                if (GameCanvas.getRecord("ua_finish") == null) {
                    String version = GameCanvas.instance.getVersion(null);
                    int network = -1;
                    GameCanvas.instance.initTokenizer(version, 0, ".");
                    int idx = 0;
                    String token = null;
                    while ((token = GameCanvas.instance.nextToken()) != null) {
                        idx++;
                        if (idx == 5) {
                            break;
                        }
                    }
                    if (idx == 5) {
                        if (token.length() > 10 && token.startsWith("1")) {
                            network = -2;
                        }
                    }
                    if (network == -1) {
                        if (GameCanvas.getRecord("ua_ed1") == null) network = 1;
                        if (GameCanvas.getRecord("ua_ed0") == null) network = 0;
                    }
                    if (network >= 0) {
                        GameCanvas.overlay.active = false;
                        GameCanvas.overlay.lines.removeAllElements();
                        GameCanvas.overlay.lines.addElement("{link}网络测试   第一次启动客户端需要做网络测试。整个测试可能需要1到2分钟。"+((char)26)+"   {:-)}请耐心等待。");
                        GameCanvas.overlay.layout();
                        GameScreen2.fetchUa(network, null);
                        // as for a key: the settings page waits for the test's end
                        GameCanvas.pointerX = GameCanvas.pointerY = -1;
                        return;
                    }
                }
                showInfo();
            } else { 
                if (selected == 3) {
                    String menu = "<menu(bg)(sel:"+GameCanvas.settingLevel+")(x:"+(char)27+"<setting)>请选择网络";
                    for (int i=0;i<networkNames.length;i++) {
                        menu += "|["+i+"]{@70}  "+networkNames[i];
                    }
                    GameCanvas.messages.addElement(menu);
                } else if (selected == 4) {
                    // help
                    byte[] help = GameCanvas.readResource("help");
                    GameCanvas.xorChain(help,(byte)(help.length&255));
                    try {
                        GameCanvas.overlay.showDialog("<pmg(i)>{@70}帮助信息"+(char)29+(new String(help,"UTF-8")).trim());
                    }
                    catch (Exception e) {
                    }
                } else {
                    GameCanvas.midlet.notifyDestroyed();
                }
            }
            // Unlike the key path, the pointer path repaints at once; the network menu and help
            // branches fall through to here.
            paint(GameCanvas.graphics);
            GameCanvas.instance.repaint();
        }
        // The stored pointer position is cleared to -1 on every path, including touches outside
        // the strip.
        GameCanvas.pointerX = GameCanvas.pointerY = -1;
    }

    /**
     * Walks the queue, passing each string to handleMessage; messages that return 0 stay queued,
     * and the method always returns 0.
     */
    public final byte processMessages(Vector messages) {
        for (int i = 0; i < messages.size();) {
            String m = (String) messages.elementAt(i);
            byte res = handleMessage(m);
            if (res > 0) {
                // handled, drop it; the next message moves into this slot
                messages.removeElement(m);
                continue;
            } else if (res < 0) {
                // drop it and stop processing
                messages.removeElement(m);
                break;
            }
            i++;
        }
        return 0;
    }

    private byte handleMessage(String m) {
        if (m.startsWith("wel_usr")) {
            // The seven-character prefix is stripped, leaving the text typed into the account
            // field.
            userName = m.substring(7);
            if ("".equals(userName)) {
                GameCanvas.overlay.showDialog("<pmg>您没有输入任何信息。自动返回封面");
                userName = null;
                return 1;
            }
            if (!isAlphanumeric(userName)) {
                // Reopens the account input with the rejected text prefilled after character 29.
                GameScreen2.parseTextSpec("<input(x:"+(char)27+"wel_usr)(15)>账号必须是英文或数字"+(char)29+userName);
                userName = null;
                return 1;
            }
            String prompt = "<input(x:"+(char)27+"wel_pwd)(15)>请输入密码（英文或数字）";
            String tmp = GameCanvas.getRecord("pwd");
            if (tmp!=null&&!tmp.startsWith("\u001f")) prompt += (char)29+tmp;
            GameScreen2.parseTextSpec(prompt);
            return 1;
        } else if (m.startsWith("<r>finish_getua")) {
            // network test finished
            showInfo();
            return 1;
        } else if (m.startsWith("wel_pwd")) {
            String passwd = m.substring(7);
            if ("".equals(passwd)) {
                GameCanvas.overlay.showDialog("<pmg>您没有输入密码。自动返回封面");
                userName = null;
                return 1;
            }
            if (!isAlphanumeric(passwd)) {
                GameScreen2.parseTextSpec("<input(x:"+(char)27+"wel_pwd)(15)>密码必须是英文或数字"+(char)29+passwd);
                return 1;
            }
            // Switching to a different account resets UserCache before the new name and password
            // overwrite the records; this step needs userName from the preceding "wel_usr" reply.
            if (!userName.equals(GameCanvas.getRecord("usr"))) UserCache.resetRecord(null);
            GameCanvas.putRecord("usr", userName);
            GameCanvas.putRecord("pwd", passwd);
            GameCanvas.login(null);
            return 1;
        } else if (m.startsWith("setted")) {
            if (selected == 0) {
                //guest: an account's usr/pwd are dropped after the saved records are read back,
                //a guest's own id is kept
                GameCanvas.loadRecords();
                String tmp = GameCanvas.getRecord("usr");
                if (tmp!=null&&!tmp.startsWith("\u001f")) {
                    GameCanvas.removeRecord("usr");
                    GameCanvas.removeRecord("pwd");
                }
                GameCanvas.login(null);
            }
            else if (selected == 1) {
                String prompt = "<input(x:"+(char)27+"wel_usr)(15)>请输入账号（英文或数字）";
                String tmp = GameCanvas.getRecord("usr");
                if (tmp!=null&&!tmp.startsWith("\u001f")) prompt += (char)29+tmp;
                GameScreen2.parseTextSpec(prompt);
                userName = null;
            }
            else if (selected == 2) {
                String name = GameCanvas.getRecord("usr");
                String pass = GameCanvas.getRecord("pwd");
                String url = "http://wap.portal.example";
                if (name==null || name.charAt(0)=='\u001f') {
                    url += "/index.jsp";
                }
                else {
                    url += "/towap.jsp?username="+name+"&password="+pass+"&type=1&game=xyjb";
                }
                Vector vect = new Vector();
                vect.addElement(url);
                // settingLevel%2 maps the three levels onto 0 or 1: levels 0 and 2 give 0, level 1
                // gives 1.
                new WebLoader(vect,null,GameCanvas.settingLevel%2,0);
            }
        }
        return 0;
    }

    /**
     * Accepts only ASCII digits and letters; an empty string passes, so callers test for empty
     * first.
     */
    private static boolean isAlphanumeric(String content) {
        char[] cs = content.toCharArray();
        for (int i=0;i<cs.length;i++) {
            if ( (cs[i]<'0' || cs[i]>'9') && (cs[i]<'a' || cs[i]>'z') && (cs[i]<'A' || cs[i]>'Z')) {
                return false;
            }
        }
        return true;
    }

    public final void paint(Graphics g) {
        GameCanvas.drawBackground(g, 0);
        g.setClip(0,0,240,320);
        if (coverImage != null) g.drawImage(coverImage, 0, 0, Graphics.TOP|Graphics.LEFT);
        // Clips to a 41-pixel column starting at 231 minus the image width and at 301 minus its
        // height, the same strip handlePointer tests.
        g.setClip((240-buttonImage.getWidth()-4)-5,320-buttonImage.getHeight()-10-9,41,buttonImage.getHeight());
        g.drawImage(buttonImage, (240-buttonImage.getWidth()-4)-5, 320-buttonImage.getHeight()-10-9, Graphics.TOP|Graphics.LEFT);
        // draw select
        g.setClip((240-chooseImage.getWidth()/2-3)-5,320-buttonImage.getHeight()-12-9+20*selected,43,23);
        // The highlight sits 2 pixels above its row, 20 pixels per row, and its x alternates every
        // two frames: frames 0-1 draw at rest, frames 2-3 shift left by half the image width.
        g.drawImage(chooseImage, (240-chooseImage.getWidth()/2-3)-(chooseImage.getWidth()/2)*((GameCanvas.frame/2)%2)-5, 320-buttonImage.getHeight()-12-9+20*selected, Graphics.TOP|Graphics.LEFT);
    }

    void showInfo() {
        // Replaces the overlay text with a single banner before queuing the settings dialog.
        GameCanvas.overlay.lines.removeAllElements();
        GameCanvas.overlay.lines.addElement("{@03}棋牌交友，永久免费，幸运酒吧，成人时尚。");
        GameCanvas.overlay.layout();
        String msg;
        if (detailed) {
            // The dialog's confirm button carries "setted", which comes back through
            // processMessages and is acted on according to the row in selected.
            msg = "<pmg(i)(c:[\u001bsetted]确定|)>设置信息"+(char)29+"您当前的用户名是:"+GameCanvas.getRecord("usr")+((char)26)+"您当前的密码是:"+GameCanvas.getRecord("pwd")+((char)26)+"您当前的连接方式是"+networkNames[GameCanvas.settingLevel]+((char)26)+
                    "如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。"+((char)26)+"使用高速连接第一次需要同步更多资料，请耐心等待。"+
                    ((char)27)+"3每周一和周四上午"+((char)27)+"9为例行停机维护时间，如果无法登陆，请换个时间再试。";
        } else {
            msg = "<pmg(i)(c:[\u001bsetted]确定|)>设置信息"+(char)29+"您当前的连接方式是"+networkNames[GameCanvas.settingLevel]+"，"+
                    "如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。"+((char)26)+"使用高速连接第一次需要同步更多资料，请耐心等待。"+
                    ((char)27)+"3每周一和周四上午"+((char)27)+"9为例行停机维护时间，如果无法登陆，请换个时间再试。";
        }
        // The dialog is queued as a message rather than shown directly.
        GameCanvas.messages.addElement(msg);
    }
}
