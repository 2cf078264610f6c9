// Placeholder until issue #4 lands its real class.
package app.ui;
import java.util.List;
public final class AutoRunCallback2 implements android.webkit.ValueCallback { public AutoRunCallback2(com.caltevel.dytest.AutoRunService s,int o,List l,int i,String n,String e,int d){} public void onReceiveValue(Object v){} }
