// Stand-in for the push-notification service's application base class that AndromoApplication
// extends. It registers for no push messages.
package com.obrator.supercarsoundboardfree;

import android.app.Application;

public class AirBopApplication extends Application {
}
