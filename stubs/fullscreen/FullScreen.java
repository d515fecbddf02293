// Stand-in for the contributed "fullscreen" library, which no registry serves: enter() puts the
// sketch's window over the whole screen through Processing's present mode, the sketch at its own
// size in the middle and the rest in the sketch's window colour.
package fullscreen;

import processing.core.PApplet;

public class FullScreen {
  PApplet sketch;

  public FullScreen(PApplet sketch) {
    this.sketch = sketch;
  }

  public void enter() {
    sketch.getSurface().placePresent(0);
  }
}
