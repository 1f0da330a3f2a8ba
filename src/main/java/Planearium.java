/*
 * Draws an animated point cloud from a three-dimensional quadratic map, where each new x, y and z
 * is a polynomial in the previous point with 18 coefficients. gen_params reseeds the shared state:
 * the start point, screen offset, perspective, a random rotation, a colour and one preset block of
 * coefficients. Each draw call fades the persistent off-screen buffer, nudges one coefficient,
 * iterates the map 10000 times, and projects rotated points into the buffer before showing it. A
 * reseed happens on a key press, after 40 frames, when a point collapses or escapes, or when too
 * few points land on screen.
 */
import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

public class Planearium extends PApplet {

  PImage img;
  PGraphics pg;

  int screen_w = 640;
  int screen_h = 360;
  /**
   * Frames since the last reseed; gen_params resets it and draw counts it up.
   */
  int iter;

    float x, y, z;
  float offset_x, offset_y;
  float persp_z;
  float avg_x, avg_y, avg_z;
  int col_r, col_g, col_b;

  // rotation matrix
  float[]m = {
    1,0,0, 0,1,0, 0,0,1    };

  // current map parameters, 18 values
  float[] p = {
    0,0,0, 0,0,0, 0,0,0, 0,0,0, 0,0,0, 0,0,0  };

  int preset;
  int num_presets = 5;
  // presets of 18 parameters each
  float[] presets = {
    -0.653165f, -0.972152f, -0.713924f, 
    -0.481000f, 0.516458f, -0.592405f, 
    -0.268000f, 0.827000f, 0.379747f, 

    -0.943000f, -0.072000f, 1.200000f, 
    -0.470000f, 0.041000f, 0.000000f, 
    0.914000f, -0.531646f, 0.364557f, 

    -0.333000f, 0.290000f, -0.815000f, 
    -1.127000f, -0.479000f, 1.049000f, 
    0.857000f, 0.252000f, -0.772000f, 

    1.066000f, -0.384000f, 0.260000f, 
    0.296000f, -0.655000f, -0.832000f, 
    0.118000f, -1.098000f, 0.059000f, 

    -0.325000f, -1.158000f, -0.448000f, 
    0.229000f, 0.042000f, -0.850000f, 
    -0.349000f, 1.048000f, 1.063000f, 

    0.319000f, 0.865000f, 0.507000f, 
    0.168000f, 0.353000f, 0.584000f, 
    -0.043000f, 0.903000f, -0.876000f, 

    -0.076000f, 0.251000f, -0.294000f, 
    -0.830000f, -0.951000f, 0.755000f, 
    -0.782000f, 0.645000f, 0.828000f, 

    -0.932000f, -0.504000f, 0.794000f, 
    1.034000f, 0.078000f, -0.344000f, 
    -0.390000f, -0.078000f, 0.511000f, 

    1.099000f, 0.070000f, -0.530000f, 
    -0.657000f, -0.646000f, -0.414000f, 
    -1.062000f, 0.494000f, 0.016000f, 

    -0.863000f, 1.008000f, -0.057000f, 
    0.331000f, 1.046000f, -0.587000f, 
    0.070000f, 0.176000f, 0.511000f  
  };

  public void gen_params() {
    iter = 0;

    // initialise coordinates
    z = 0;
    y = 0;
    x = 0;

    // offset_x falls in [-160, 160) and offset_y in [-36, 36), so each reseed shifts the figure
    // sideways more than vertically.
    offset_x = ((random(screen_w / 2)) - (screen_w / 4));
    offset_y = ((random(screen_h / 5)) - (screen_h / 10));
    persp_z = random(1) + 0.5f;
    avg_z = 0;
    avg_y = 0;
    avg_x = 0;

    // Each channel ends up between 63 and 255, so the colour is never near black.
    col_r = round(63 + random(192));  
    col_g = round(63 + random(192));  
    col_b = round(63 + random(192));

    float angle_a = random(6.283185f);
    float angle_b = random(6.283185f);

    // m is the row-major product of a rotation by angle_b about x and a rotation by angle_a about
    // y, so it is orthonormal.
    m[0] = cos(angle_a);
    m[1] = 0;
    m[2] = sin(angle_a);
    m[3] = sin(angle_a) * sin(angle_b);
    m[4] = cos(angle_b);
    m[5] = -cos(angle_a) * sin(angle_b);
    m[6] = -sin(angle_a) * cos(angle_b);
    m[7] = sin(angle_b);
    m[8] = cos(angle_a) * cos(angle_b);

    // num_presets-1 is 4 and round() gives 0..4, so only the first five 18-value blocks of presets are
    // ever picked; 0 and 4 come up half as often as 1..3.
    preset = round(random(num_presets-1));
    for (int i=0;i<18;i++)
      p[i] = presets[preset * 18 + i];
  }

  public void setup() {
    size(screen_w,screen_h);
    background(0);
    // The buffer keeps its pixels between frames, which is what leaves the fading trails.
    pg = createGraphics(screen_w, screen_h, JAVA2D);  
    pg.background(0);
    gen_params();
  }

  /**
   * Blends each channel with weights out of 256. For example, old 100 at weight 255 and new 200 at
   * weight 15 gives (25500+3000)>>8 = 111. The weights in draw add up to 270, so repeated hits
   * brighten the pixel until min caps it at 255.
   */
  public int clerp(int c1, int c1w, int c2, int c2w) {
    return color(
    min(255, ((c1>>16&255) * c1w + (c2>>16&255) * c2w) >> 8), 
    min(255, ((c1>>8&255) * c1w + (c2>>8&255) * c2w) >> 8), 
    min(255, ((c1&255) * c1w + (c2&255) * c2w) >> 8));
  }

  /**
   * Each channel loses amt*v^3>>24 plus 1, so bright pixels fade fastest. At 255 with amt 7 it
   * drops by 7, to 248. The extra 1 keeps dim pixels falling.
   */
  public int darken(int c, int amt) {
    int r = c>>16 & 0xff;
    int g = c>>8 & 0xff;
    int b = c & 0xff;
    return color
    (r-(amt * r * r * r >> 24) - 1, g-(amt * g * g * g >> 24) - 1, b-(amt * b * b * b >> 24) - 1);
  }

  public void draw() {

    pg.beginDraw();
    pg.noFill();
    pg.loadPixels();

    // darken existing pixels
    for (int offset = 0;offset < screen_w * screen_h; offset++) {
      pg.pixels[offset]=darken(pg.pixels[offset], 7);
    }

    iter++;
    if (keyPressed || (iter > 40))
      gen_params();

    // round over [0,17) picks 0..17, with 0 and 17 half as likely as the rest.
    int id = round(random(17));
    p[id] = p[id] + random(0.01f) - 0.005f;
    p[12] += 0.0001f;

    int hits = 0;
    int iters = 10000; 
    for (int i=0;i<iters;i++) {
      float x1 = x;
      float y1 = y;
      float z1 = z;
      // The updates read only x1, y1 and z1, so all three coordinates come from the same previous
      // point.
      x = p[0]+x1*(p[1]+p[2]*x1+p[3]*y1)+y1*(p[4]+p[5]*y1);
      y = p[6]+y1*(p[7]+p[8]*y1+p[9]*z1)+z1*(p[10]+p[11]*z1);
      z = p[12]+z1*(p[13]+p[14]*z1+p[15]*x1)+x1*(p[16]+p[17]*x1);

      // rotate coordinates
      float x2 = x * m[0] + y * m[1] + z * m[2];
      float y2 = x * m[3] + y * m[4] + z * m[5];
      float z2 = x * m[6] + y * m[7] + z * m[8];

      // A lerp factor of 0.999 leaves x2-avg_x at one thousandth of the step from the old average.
      // That is why the projection scales by 500000.
      avg_x = lerp(avg_x,x2,0.999f);
      avg_y = lerp(avg_y,y2,0.999f);
      avg_z = lerp(avg_z,z2,0.999f);

      // Uses the unrotated point. Reseeding inside the loop restarts the orbit at the origin.
      float dist = x * x + y * y + z * z;
      // if near/inside or beyond outer limits, reseed
      if ((dist < 0.0001f) || (dist > 100))
        gen_params();

      // brightness
      int c = round(128f + 128f * z);

      // project onto 2d
      int px = round((screen_w / 2) + offset_x + 500000f * (x2-avg_x) / (z2-avg_z + persp_z));
      int py = round((screen_h / 2) + offset_y + 500000f * (y2-avg_y) / (z2-avg_z + persp_z));

      if ((px>=0) && (px < screen_w)) {
        if ((py>=0) && (py < screen_h)) {
          int offs_p = (py * screen_w + px);
          // Pixels are stored row by row, so the index is py*screen_w+px.
          int ccol = color(col_r, col_g, col_b);
          pg.pixels[offs_p] = 
          clerp(pg.pixels[offs_p], 255, ccol, 15);
          hits++;
        }
      }
    }
    pg.updatePixels();
    pg.endDraw();

    // if too little was drawn
    if (hits < iters/3)
      gen_params();

    // Copies the finished buffer onto the window at the origin.
    image(pg, 0, 0);
  }

  public static void main(String args[]) {   
    // Starts the sketch by class name.
    PApplet.main(new String[] { "--bgcolor=#D4D0C8", "Planearium" });
  }
}
