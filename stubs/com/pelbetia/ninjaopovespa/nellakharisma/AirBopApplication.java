// Stand-in for the push service's application base class: no push service is reached, so it
// is a plain Application.
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.Application;

public class AirBopApplication extends Application {
}
