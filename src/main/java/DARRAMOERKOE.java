/*
 * Runs a timed audiovisual demo: setup loads the font, the music and two images, builds a vignette
 * overlay, starts playback and records the start time. Each draw call picks one of four scenes
 * from the milliseconds elapsed since then and draws that scene's captions. The two pixel scenes,
 * ri and abe, write into the shared effect image, which the next frame also paints as its
 * background. The vignette is drawn last, over every scene, and the program exits once 103 seconds
 * have passed.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import fullscreen.FullScreen;

import processing.core.PApplet;
import processing.core.PImage;

public class DARRAMOERKOE extends PApplet {
  FullScreen fs;
  AudioPlayer player;
  Minim minim;
  /**
   * Positions of the two field sources used by ri, recomputed from the time on every call.
   */
  int ax[] = new int[2], ay[] = new int[2];
  int xres = 800, yres = 600;
  PImage effect, vign, abe, darra;
  /**
   * One noise sample per window pixel, indexed x + y * xres.
   */
  float[] noisebuf = new float[xres * yres];
  int starttime;

  public void settings() {
    size(xres, yres, P3D);
  }

  public void setup() {
    textFont(loadFont("Herculanum-48.vlw"), 48);
    frameRate(30);
    fs = new FullScreen(this);
    background(255);
    minim = new Minim(this);
    player = minim.loadFile("memphis.mp3", 1024);
    abe = loadImage("abe.png");
    darra = loadImage("darra.png");
    effect = createImage(xres, yres, ARGB);
    // Fixed seeds make the noise field and the random colours repeat the same way on every run.
    noiseSeed(42);
    randomSeed(42);
    // vignette: alpha grows with distance from the centre
    vign = createImage(xres, yres, ARGB);
    vign.loadPixels();
    for (int y = 0; y < yres; y++)
      for (int x = 0; x < xres; x++) {
        // At the corner (0,0) the distance is sqrt(400² + 300²) = 500, so the alpha is 500 / 2.5 =
        // 200; at the centre it is 0.
        int v = (int)sqrt(pow(xres / 2 - x, 2) + pow(yres / 2 - y, 2));
        vign.pixels[x + y * xres] = color(0, 0, 0, v / 2.5f);
      }
    vign.updatePixels();
    player.play();
    starttime = millis();
    fs.enter();
  }

  public void ri(int ms) {
    // Example: ms = 20000 becomes 400, which puts source 0 at (200, 500) and source 1 at (200,
    // 200).
    ms = ms / 50;
    ax[0] = 100 + (ms / 4) % width;
    ay[0] = 100 + ms % height;
    ax[1] = (400 - ms / 2) % width;
    ay[1] = (400 - ms / 2) % height;
    background(220);
    float strength = 1200;
    effect.loadPixels();
    for (int x = 0; x < width; x++)
      for (int y = 0; y < height; y++) {
        int heavyhits = 0;
        float v = 0;
        for (int i = 0; i < 2; i++) {
          // Each source adds 1200 divided by its distance, so a pixel 100 px from a source gains
          // 12.
          v += strength / sqrt((ax[i] - x) * (ax[i] - x) + (ay[i] - y) * (ay[i] - y));
          // heavyhits checks the running sum after each source, so a pixel can count up to 2.
          if (v % 0.5f > 0.25f) heavyhits++;
        }
        int col = color(255, 255, 255);
        // Where the summed field lies between 1 and 40 and its integer part is even, the pixel is
        // red; values below 15 are then recoloured from heavyhits.
        if (v % 2 < 1 && v > 1 && v < 40) col = color(255, 0, 0);
        if (v < 15) {
          if (heavyhits == 1) col = color(180, 40, 0);
          else if (heavyhits > 1) col = color(255, 255, 255);
          else col = color(80, 80, 80);
        }
        effect.pixels[x + y * xres] = col;
      }
    effect.updatePixels();
    image(effect, 0, 0);
  }

  public void darramorko(int ms) {
    int x = xres / 2, y = yres / 2;
    int speed = 0;
    noStroke();
    beginShape(TRIANGLE_STRIP);
    vertex(x, y);
    // The strip fans out from the window centre through 100 further vertices, turning one radian
    // per step.
    for (int rot = ms / 100; rot < ms / 100 + 100; rot++) {
      fill(random(0, 200), random(0, 200), random(0, 200), random(0, 200));
      // The added term lies between 5 and 10, and the compound assignment truncates it to an int.
      speed += 10.0f * ((1.0f + sin(rot / 50.0f + ms / 1000.0f)) / 4 + 0.5f);
      x += speed * cos(rot);
      y += speed * sin(rot);
      stroke(255);
      vertex(x, y);
    }
    endShape();
    // The image circles (xres/3, yres/3) with radii xres/6 and yres/6, one radian per second.
    image(darra, xres / 3 + cos(millis() / 1000.0f) * (xres / 6), yres / 3
        + sin(millis() / 1000.0f) * (yres / 6));
  }

  public void abe(int ms) {
    // The third noise coordinate advances by 1 every 30 seconds, so the pattern drifts slowly.
    float z = ms / 30000.0f;

    int row = 0, col = 0;
    for (float i = 0; i < yres; i += 1) {
      for (float j = 0; j < xres; j += 1) {
        noisebuf[row * xres + col] = noise(j / xres, i / yres, z);
        col++;
      }
      col = 0;
      row++;
    }
    effect.loadPixels();
    for (int y = 0; y < yres; y++)
      for (int x = 0; x < xres; x++) {
        int num = 25;
        int z2 = (int)(noisebuf[x + y * xres] * num);
        // z2 runs from 0 to 24 and 255 / num is 10 in integer division, so the grey runs from 255
        // down to 15; a noise value of 0.5 gives 135.
        effect.pixels[x + y * xres] = color(255 - z2 * (255 / num));
      }
    effect.updatePixels();
    image(abe, xres - abe.width, yres - abe.height);
  }

  public void draw() {
    // background with an image needs that image to match the window size, which effect does
    // because both use xres by yres.
    background(effect);
    int dt = millis() - starttime;

    // timings
    int uno = 0, abe = 37000, stay = 59000, darra = 74000, done = 103000;

    // Scene bounds in ms: 0–37000 ri, 37000–59000 abe, 59000–74000 text only, 74000–103000
    // darramorko.
    if (dt >= uno && dt < abe) {
      ri(dt);
      noStroke();
      fill(0, 0, 0, 120);
      rect(2 * xres / 3, 0, xres, yres);

      if (dt >= 1000) {
        fill(255);
        text("Q-ZEDgrp", 2 * (xres / 3), 48 + 120);
      }

      if (dt >= 1500) {
        fill(255);
        text("or ate d", 2 * (xres / 3), 90 + 120);
      }

      if (dt > 7500) {
        text("presants", 2 * (xres / 3), 174 + 120);
      }

      if (dt > 10000) {
        fill(random(0, 255), random(0, 255), random(0, 255));
        // Each of these three blocks redraws the title 5 px lower in a fresh random colour on
        // every frame.
        text("DARRA-  ", 2 * (xres / 3), 300 + 120);
        text(" MOERKOE", 2 * (xres / 3), 342 + 120);
      }
      if (dt > 10500) {
        fill(random(0, 255), random(0, 255), random(0, 255));
        text("DARRA-  ", 2 * (xres / 3), 305 + 120);
        text(" MOERKOE", 2 * (xres / 3), 347 + 120);
      }
      if (dt > 11000) {
        fill(random(0, 255), random(0, 255), random(0, 255));
        text("DARRA-  ", 2 * (xres / 3), 310 + 120);
        text(" MOERKOE", 2 * (xres / 3), 352 + 120);
      }

      if (dt > 14000) {
        pushMatrix();
        scale(0.30f);

        fill(255);
        // Under scale 0.30 these coordinates land near (638, 491) on screen.
        text("     0% Planning", 8 * (xres / 3), 1518 + 120);
        text("     5% Design (1dl Gin)", 8 * (xres / 3), 1560 + 120);
        text("    95% Partycode!", 8 * (xres / 3), 1602 + 120);
        popMatrix();
      }
    }
    else if (dt >= abe && dt < stay) {
      abe(dt);
      text("FREE SLAVES", xres / 6, 168 - 42);
      text(" NOT STYLE", xres / 6, 210 - 42);
    }
    else if (dt >= stay && dt < darra) {
      background(255);
      fill(80);
      text("STAY TUNA", xres / 2, 210 + 0);
      text("  FOR", xres / 2, 210 + 42);
      text("   PART 2", xres / 2, 210 + 84);
    }
    else if (dt >= darra && dt < done) {
      darramorko(dt);

      fill(200, 200, 200, 200);
      text("BUT IF YOU CAN'T PROVE", xres / 5, 96);
      text("THAT DEMOCRACY IS NOT", xres / 5, 144);
      text("HYPOCRACY", xres / 5, 192);

      text("THEN DON'T YOU LAY", xres / 5, 432);
      text("YOUR HANDS ON ME", xres / 5, 480);

      pushMatrix();
      scale(0.5f);

      fill(255);
      text("PARTY STARTED AT FRIDAY", xres / 2, 1008 + 48);
      text("HEAD HURTS AT SATURDAY", xres / 2, 1056 + 48);
      text("AND SUNDAY COMES AFTERWARDS", xres / 2, 1104 + 48);
      popMatrix();
    }

    if (dt >= done) exit();
    image(vign, 0, 0);
  }

  /**
   * Any key closes the audio and quits.
   */
  public void keyPressed() {
    player.close();
    minim.stop();
    super.stop();
    exit();
  }

  static public void main(String args[]) {
    PApplet.main(new String[] { "--window-color=#FFFFFF", "DARRAMOERKOE" });
  }
}
