/*
 * Shows a non-cancelable alert dialog with up to two buttons, limited by a show counter kept in
 * SharedPreferences. show() builds the click handlers, checks and bumps the counter, and stores
 * the activity in the static con field, which the handlers later use to start activities. It then
 * wires each button to the handler whose name in listenername matches that button's listener
 * string. show() must run before any handler fires, because the handlers read con.
 */
package ValdeRo.FSmali;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class FDialog {
    /**
     * Maximum number of times show() displays the dialog; -1 turns off both the limit and the
     * counter.
     */
    public static int showTime=1;
    public static Activity con;
    static AlertDialog.Builder ab;
    public static SharedPreferences sp;
    static String title="Welcome";
    static String message="Need more Amazing & Safety Mods? Join our official telegram channel";
    /**
     * Used as the SharedPreferences file name, so the counter belongs to this key alone.
     */
    static String key="DialogPrefs1618463562665";
    static String Button1="Join";
    static String Button1Listener="openurl";
    static String Button2="No Thanks";
    static String Button2Listener="null";
    /**
     * Parallel to listener: the name at index i selects the handler at index i, and both arrays
     * hold two entries.
     */
    static String[] listenername={"openurl","joinqq"};
    static DialogInterface.OnClickListener[] listener={null,null};
    /**
     * Returns true when startActivity accepted the intent and false when it threw; the key is
     * appended to the URL unencoded.
     */
    public static boolean joinQQGroup(String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            con.startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            return false;
        }
    }
    static class OpenUrl implements DialogInterface.OnClickListener
    {
        String url="https://channel.example/mods";
        public OpenUrl(){}
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent=new Intent();
            intent.setData(Uri.parse(url));
            intent.setAction(Intent.ACTION_VIEW);
            // If no app handles the view intent, the exception from startActivity is not caught
            // here.
            con.startActivity(intent);
        }
    }
    static class JoinQQ implements DialogInterface.OnClickListener
    {
        String key="mods-group";
        public JoinQQ(){}
        @Override
        public void onClick(DialogInterface dialog, int which) {
            joinQQGroup(key);
        }
    }
    public static void show(Activity c)
    {
        // Swallowing NoClassDefFoundError leaves the slot null, so a button mapped to it only
        // dismisses the dialog.
        try{
            listener[0]=new OpenUrl();
        }catch(NoClassDefFoundError e) {}
        try{
            listener[1]=new JoinQQ();
        }catch(NoClassDefFoundError e) {}
        ab=new AlertDialog.Builder(c);
        sp= c.getSharedPreferences(key, Context.MODE_PRIVATE);
        if(showTime!=-1) {
            // 已显示次数达到上限则不再显示
            int tim=sp.getInt("time",0);
            if (tim >= showTime)
                return;
            // commit writes synchronously, so the new count is saved before the dialog appears.
            sp.edit().putInt("time",tim+1).commit();
        }
        con=c;
        ab.setMessage(message);
        ab.setTitle(title).setCancelable(false);
        // A button whose text is the literal "null" is left out.
        if(!Button1.equals("null"))
        {
            boolean b=false;
            // The loop does not stop at a match, so with duplicate names the last matching handler
            // wins.
            for(int i=0;i<listener.length;i++)
            if(listenername[i].equals(Button1Listener)) {
                b = true;
                ab.setPositiveButton(Button1,listener[i]);
            }
            if(!b)
            ab.setPositiveButton(Button1,null);
        }
        if(!Button2.equals("null"))
        {
            boolean b=false;
            for(int i=0;i<listener.length;i++)
                if(listenername[i].equals(Button2Listener)) {
                    b = true;
                    ab.setNegativeButton(Button2,listener[i]);
                }
            if(!b)
                ab.setNegativeButton(Button2,null);
        }
        ab.show();
    }
}
