package braledex.auxi;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app in its host here: Robolectric launches Main with Auxi bound and the stand-in printer on USB, then a user's taps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    MainTest device=new MainTest();
    device.open();
    device.attach();
    device.click(R.id.button1);
    device.grant(true);
    device.click(R.id.button3);
    device.printed(1);
    device.click(R.id.button0);
    for(int id:new int[]{R.id.button0,R.id.button1,R.id.button2,R.id.button3,R.id.button4,R.id.log})
      System.out.println("| "+((TextView)device.main.findViewById(id)).getText().toString().replace("\n","\n| "));
  }
}
