package app.actions;

import android.content.Intent;

/** Starts [intent] from the bridge's activity, inside a share chooser when [mode] is 0. */
public final class IntentLauncher implements Runnable {
  public final int mode;
  public final JsBridge owner;
  public final Intent intent;

  public IntentLauncher(JsBridge owner, Intent intent, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.intent = intent;
  }

  @Override
  public final void run() {
    // Mode 0 wraps the intent in a chooser titled "Bagikan"; any other mode starts the intent
    // directly, without a chooser.
    switch (this.mode) {
      case 0:
        this.owner.activity.startActivity(Intent.createChooser(this.intent, "Bagikan"));
        return;
      default:
        this.owner.activity.startActivity(this.intent);
        return;
    }
  }
}
