/*
 * A full-screen Processing sketch that drives an Arduino over the first serial port at 115200
 * baud, guides the user through a sensor adjustment, then collects period readings into a ten-slot
 * table. draw() runs each frame and branches on two state numbers, etatConnexionArduino and etape.
 * serialEvent receives carriage-return-terminated lines and advances those states when the board
 * echoes "g" or "m", or stores tension and periode. Mouse handlers also move etape and clear
 * stored readings. mesure and serialEvent are both synchronized on the applet, so storing and
 * resetting periode cannot interleave with a new reading.
 */
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.serial.Serial;

public class guitayourt_processing extends PApplet {
  
Bouton boutonOkReglage;
Bouton boutonRefaireReglage;
Bouton boutonQuitter;
Bouton boutonWeb;

PFont font20;
PFont font12;
PFont font15;
PFont font10;
PFont font25;

/**
 * Workflow step: 0 sends 'r', 1 and 2 draw the adjustment screen, 3 waits for the "m" echo, 4
 * sends 'n', 5 shows measurements.
 */
int etape = 0;

public void setup() {
  // Fonts are loaded before the buttons exist because Bouton.represente draws its label with
  // font12.
  font20 = loadFont("Arial-BoldMT-20.vlw");
  font25 = loadFont("Arial-BoldMT-25.vlw");
  font15 = loadFont("Arial-BoldMT-15.vlw");
  font12 = loadFont("Arial-BoldMT-12.vlw");
  font10 = loadFont("Arial-BoldMT-10.vlw");
  
  chargerImages();
  
  boutonOkReglage = new Bouton(750, 535, 60, 20, "Ok", "okReglageFonction", 1);
  boutonRefaireReglage = new Bouton(540, 50, 100, 20, "Refaire réglage", "refaireReglageFonction", 1);
  boutonQuitter = new Bouton(75, 150, 60, 25, "Quitter", "quitterFonction", 1);
  // height is already the screen height here because settings() calls fullScreen() before setup
  // runs.
  boutonWeb = new Bouton(75, height - 13, 130, 25, "site", "webFonction", 2);
  
  // Zero in periode means no pending reading; mesure shows "En attente..." for it.
  periode = 0;
  
  // Opening the port last means serialEvent can only fire once fonts, images and buttons are
  // ready.
  connexionArduino();
}

public void draw() {

  background(50);
  
  stroke(0);
  strokeWeight(1);
  fill(30);
  rect(0, 0, 150, height);
  image(imageArduino, 20,20);
  fill(200,200,200);
  textFont(font20);
  text("        T.P.    \n Guitayourt", 10, height / 2);
  fill(80,80,80);
  textFont(font10);
  // Current frame rate, truncated to an integer.
  text(parseInt(frameRate), 5, 10);
  boutonQuitter.represente();
  fill(100,100,100);
  textFont(font10);
  text("Jean Martin (c) - 2020 \n www.demo-lab.example", 5, height - 18);
  
  if(etatConnexionArduino == -1) {pbConnexion();}
  
  if (etatConnexionArduino == 1) {
    
    fill(255, 255, 255);
    textFont(font10);
    text("Connexion à l'arduino ...", 25, 105);
    // While the handshake is pending, 'g' is resent every frame until serialEvent sees "g" echoed
    // and sets the state to 2.
    maConnexionArduino.write("g");
  }
  
  if (etatConnexionArduino == 2) {
    fill(0, 255, 150);
    textFont(font10);
    text("Connecté", 25, 105);
  }
  
  // Moving to step 1 right after writing 'r' keeps the command from being resent on the next
  // frame; step 4 does the same for 'n'.
  if (etatConnexionArduino == 2 && etape == 0) {
    maConnexionArduino.write('r');
    etape = 1;
 }
  
  if (etatConnexionArduino == 2 && etape == 1) {
    reglage();
  }
  
  if (etatConnexionArduino == 2 && etape == 2) {
    reglage();
  }

  if (etatConnexionArduino == 2 && etape == 4) {
    maConnexionArduino.write('n');
    etape = 5;
  }
 
  if (etatConnexionArduino == 2 && etape == 5) {
    mesure();
  }

} // *** fin draw() ***** 






/**
 * A rounded, centered button whose hit box and drawing share the same center-based rectangle;
 * checkOver returns its action name for mouseReleased to compare.
 */
class Bouton {
  int bx;
  int by;
  int bw;
  int bh;
  String btext;
  String bfonction;
  /**
   * A style other than 1 or 2 keeps whatever fill was set before.
   */
  int bstyle; //1=gris, 2=rouge

  Bouton(int x, int y, int w, int h, String text, String fonction, int style) {
    bx = x;
    by = y;
    bw = w;
    bh = h;
    btext = text;
    bfonction = fonction;
    bstyle = style;
  } 
  
  public void represente() {
    rectMode(CENTER);
    // Integer halves: Ok at bx 750, bw 60 is hit for mouseX strictly between 720 and 780; Quitter
    // with bh 25 uses 12, so mouseY between 138 and 162.
    if (mouseX > bx - bw / 2 && mouseX < bx + bw / 2 && mouseY > by - bh / 2 && mouseY < by + bh / 2) {
      if (mousePressed) {
        stroke(255);
        fill(1, 1, 1);
        strokeWeight(1);
        rect(bx, by, bw, bh, 5);
        noStroke();
      } else {
        stroke(255);
        fill(67, 181, 73);
        strokeWeight(1);
        rect(bx, by, bw, bh, 5);
        noStroke();
      }
    } 
    else {
      if (bstyle == 1) {
        stroke(255);
        fill(116, 116, 116);
        strokeWeight(1);
      }
      if (bstyle == 2) {
        stroke(255);
        fill(150, 50, 50);
        strokeWeight(1);
      }
      rect(bx, by, bw, bh, 5);
      noStroke();
    }
    // Restores corner mode because every other rectangle in the sketch is drawn from its top-left
    // corner.
    rectMode(CORNER);
    fill(255, 255, 255);
    textFont(font12); 
    textAlign(CENTER);
    text(btext, bx, by + 4);
    textAlign(CORNER);
  }
  /**
   * Returns the empty string outside the button so callers can compare with equals without a null
   * check.
   */
  public String checkOver() {
    if (mouseX > bx - bw / 2 && mouseX < bx + bw / 2 && mouseY > by - bh / 2 && mouseY < by + bh / 2) {
      return bfonction;
    } else {
      return "";
    }
  }
} //**/** classe fin ** 



/**
 * All four buttons are tested on every release; each action is also gated by etape, so a click on
 * an undrawn button does nothing.
 */
public void mouseReleased() {

  String quelleFonction = boutonOkReglage.checkOver();
  // Accepted only in step 1 with a reading at or below 80; 'm' is sent and step 3 waits for the
  // board to echo it.
  if (quelleFonction.equals("okReglageFonction") && etape == 1 && tension <= 80) { 
    etape = 3;
    maConnexionArduino.write('m');
  }
  
  quelleFonction = boutonRefaireReglage.checkOver();
  if (quelleFonction.equals("refaireReglageFonction") && etape == 5) { 
    // Back to step 0, so draw resends 'r' and the adjustment screen returns.
    etape = 0;
  }
  
  quelleFonction = boutonWeb.checkOver();
  if (quelleFonction.equals("webFonction")) { 
    link("https://www.demo-lab.example");
  }
  
    quelleFonction = boutonQuitter.checkOver();
  if (quelleFonction.equals("quitterFonction")) { 
    exit();
  }
  
}



PImage imageArduino;
PImage imageCommentGratter;
PImage imageCourbe;
PImage imageCourbeZero;
PImage imageReglage;

public void chargerImages() {

  imageArduino = loadImage("arduinosmall.png");
  imageCommentGratter = loadImage("commentgratter.png");
  imageCourbe = loadImage("courbe2.png");
  imageCourbeZero = loadImage("courbezero.png");
  imageReglage = loadImage("reglage.png");

} // *-*-*-*- fin chargerImages *-*-*-*


//***** FONCTIONS ********

//#################### FONCTION mesures ##########
float[] tableauMesure = {0,0,0,0,0,0,0,0,0,0};
  
/**
 * Draws the measurement screen and stores a reading once the line has been quiet; a zero slot in
 * tableauMesure means empty.
 */
public synchronized void mesure(){
  
  boutonRefaireReglage.represente();
  
  strokeWeight(5);
  fill(0, 0, 0);
  rect(250, 250, 718, 272);
  rect(670, 100, 300, 127);
  strokeWeight(1);
  tint(150,255.0f);
  image(imageCommentGratter, 670,100);
  tint(255,255.0f);
  fill(0, 100, 100);
  ellipse(250, 50, 50, 50);
  fill(100,100,100);
  textFont(font25);
  text("1", 242, 58);
  textSize(25);
  text("Réglage acquis", 285, 58);

  fill(0, 200, 200);
  ellipse(250, 120, 50, 50);
  fill(255, 255, 255);
  textFont(font25);
  text("2", 242, 128);
  
  textFont(font25);
  text("Mesures", 285, 128);
  textFont(font12);
  fill(200,200,200);
  text("*   Bien maintenir le capteur avec votre index.\n\n*   Gratter le fil modérement entre le pot et le capteur. \n\n", 285,160);
  
  fill(255, 0, 0);
  textFont(font20);
  
  
  // Zero periode means nothing received since the last store.
  if (periode == 0) { 
  image(imageCourbeZero,250,250);
    text("En attente...",650,280);
  }
  else {  
    image(imageCourbe,250,250);
    text(nfc(periode,2) + " ms", 650,280);
    
    // The storing loop below requires less than 1000, so this warns for every value it discards.
    if (periode >= 1000) {
      fill(220, 100, 0);
      textFont(font15);
      text("La valeur est vraiment trop grande \net ne sera pas retenue", 710, 310);
    }

  }
  

  // raz is stamped with each reading, so storage waits until 3000 ms pass with no new line: a
  // reading at millis 10000 is stored after 13000 if nothing follows.
  if (millis() - raz > 3000 && periode != 0) {

    // The value goes in the first zero slot; when slot 9 is also filled, subset drops index 0 and
    // append adds the new value, so [a..j] becomes [b..j, p].
    for (int i=0; i<10; i++) {
      if (periode < 1000) {
        if (tableauMesure[i] == 0) { 
          tableauMesure[i] = periode; 
          break;
        }
        if (i == 9) {
          tableauMesure = subset(tableauMesure, 1);
          tableauMesure = append(tableauMesure, periode);
        }
      }
    }
    // Reset even when the value was too large and discarded, returning the display to waiting.
    periode=0;
  }

  
  fill(100, 100, 100);
  textFont(font10);
  text("Cette courbe est une image \nmais elle provient de mesures réelles \neffectuées avec un oscillospe \net avec le même dispositif.", 285, 260);
  
  
  fill(100);
  stroke(0);
  // Eleven cells: the first holds the label, the next ten the readings at 310 + i * 65.
  for (int i = 0; i<11; i++) {
    rect(245 + i * 65, 535, 65, 50);
  }
  fill(255);
  textFont(font12);
  text("Mesures  \n  (ms)  ", 255, 560);
  textFont(font15);
  for (int i = 0; i<10; i++) {
    if (tableauMesure[i] == 0) {
      text("--", 330 + i * 65, 560);
    }
    else {
    text(nfc(tableauMesure[i],2), 330 + i * 65, 560);
    }
  }
  
  // Hit areas match mousePressed so the red bar marks exactly the cell a press would clear.
  for (int c = 0; c < 10; c++) {
    if (mouseX > 310 + c * 65 && mouseX < 310 + 65 + c * 65 && mouseY > 535 && mouseY < 585) {
      fill(255, 0, 0);
      rect(310 + c * 65, 535 + 40, 65, 10);  
    }
  }
  
  // 310 to 960 spans the ten cells, 10 × 65 = 650 pixels.
  if (mouseX > 310 && mouseX < 960 && mouseY > 535 && mouseY < 585) {
    cursor(HAND);
  } else {
    cursor(ARROW);
  }
  fill(100, 100, 100);
  textFont(font10);
  text("En cliquant sur une mesure, vous pouvez la supprimer si vous la jugez erronée.", 312, 600);
  
} // *-*-*-*- fin mesure *-*-*-*-*


/**
 * Clearing a slot to zero makes it show "--", and the next stored reading fills the first such
 * gap.
 */
public void mousePressed() {
  if (etape == 5) {
    for (int c = 0; c < 10; c++) {
      if (mouseX > 310 + c * 65 && mouseX < 310 + 65 + c * 65 && mouseY > 535 && mouseY < 585) {
        if (tableauMesure[c] != 0){
        tableauMesure[c] = 0;
      }
    }
  }
  }
  else{ return;}
}


/**
 * Shown every frame when no serial port was found at startup.
 */
public void pbConnexion() {
  fill(255, 80, 0);
  textFont(font25);
  text("Problème de connexion \navec la carte Arduino !", 175, 50);
  fill(150,150,150);
  textFont(font15);
  text("- Vérifier qu'il n'y a QUE la carte arduino de branchée sur l'ordinateur.\n\n- Fermer ce logiciel \n\n- Débrancher puis brancher à nouveau la carte Arduino.\n\n- Relancer ce logiciel.\n\n\n\n- Si le problème persiste, revoir précisement la procédure \ndans la partie fabrication du Guitayourt sur www.demo-lab.example", 200,150);
  
}


/**
 * Shows adjustment instructions and a bar of the latest tension reading with its threshold line.
 */
public void reglage() {
  fill(0, 200, 200);
  ellipse(250, 50, 50, 50);
  fill(255, 255, 255);
  textFont(font25);
  text("1", 242, 58);
  textSize(25);
  text("Réglage", 285, 58);
  fill(100, 200, 255);
  textFont(font12);
  text("Il s'agit de positionner correctement le capteur par rapport au fil \nafin d'obtenir des signaux exploitables.\n", 285, 100);

  fill(200,200,200);
  text("*   Maintenir le capteur avec votre index.\n\n*   Tourner la molette afin de positionner le fil à peu près au milieu de la del. \nLa tension doit être élevée.\n\n*   Agir de nouveau sur la molette doucement afin d'atteindre le seuil de tension nécessaire. \nLa tension doit baisser et le fil doit être décalé par rapport à la del rouge. ", 285, 145);
  
  fill(200, 150, 100);
  textFont(font12);
  text("Le capteur mesure une tension en fonction de la lumière reçue. \nUne luminosité ambiante très changeante peut perturber la mesure.", 285, 600);
  

  stroke(0,0,0);
  strokeWeight(5);
  rect(285,280,200,259);
  strokeWeight(1);
  image(imageReglage,285,280);
  
  stroke(200,200,200);
  line(320,400,320,585);
  line(300,585,340,585);
  line(317,405,320,400);
  line(322,405,320,400);
  
  // Integer arithmetic scales 0–1023 to at most 259 pixels: 512 gives 132608 / 1024 = 129.
  float histo = tension*259/1024;
 
  // The Ok button is drawn only while the reading is at or below 80, and mouseReleased takes
  // its click only then.
  if (tension > 80 ) {
    // Red bar above the threshold, green at or below it.
    fill(255,0,0);
    
  }
  else {
    boutonOkReglage.represente();  
    fill(0,255,0);
  }
  stroke(0,0,0);
  rect(520, 539 - histo, 30, histo);
  
  fill(200);
  textFont(font12);
  // Converts to volts on a 5 V scale: 80 gives 0.39 V.
  text(nfc(tension*5/1023.0f, 2) + " V",520,559);
  stroke(200,200,200);
  strokeWeight(1);
  fill(200,150,100);
  textFont(font12);
  text("Seuil",570,524);
  // At y 519 the line sits 20 pixels above the bar base, matching 80 × 259 / 1024 ≈ 20, the Ok
  // threshold.
  line(510,519,560,519);

}


/**
 * -1 no port found, 0 before connecting, 1 handshake pending, 2 connected.
 */
int etatConnexionArduino = 0;
String messageRecu;
/**
 * Latest integer read during step 1, compared with 80.
 */
int tension;
/**
 * Latest reading divided by 1000 and shown in ms; 0 means none pending.
 */
float periode;
/**
 * millis() when the last reading arrived, used by mesure's 3000 ms wait.
 */
long raz;
Serial maConnexionArduino;

public void connexionArduino() {
  if (Serial.list().length > 0) {
    // Always uses the first listed port, hence the advice to plug in only one board.
    maConnexionArduino = new Serial(this, Serial.list()[0], 115200);
    // Buffers until carriage return so serialEvent receives whole lines.
    maConnexionArduino.bufferUntil(13);
    etatConnexionArduino = 1;
  }
  else{
    etatConnexionArduino = -1;
  }
} 
  

// Cette fonction est activée dès qu'un retour chariot (13) arrive en entree serie
public synchronized void serialEvent(Serial p) { 
  // Each branch reads one buffered line and trims the line ending before parsing or comparing.
  if (etatConnexionArduino == 2 && etape == 1) {
    messageRecu = trim(maConnexionArduino.readStringUntil(13)); 
    tension = parseInt(messageRecu);
  }
  else if (etatConnexionArduino == 1) {
    messageRecu = trim(maConnexionArduino.readStringUntil(13)); 
    // Only the exact echo "g" completes the handshake; other lines are ignored.
    if (messageRecu.equals("g")) {
      etatConnexionArduino = 2;
      }
  }
  else if (etatConnexionArduino == 2 && etape == 3) {
    messageRecu = trim(maConnexionArduino.readStringUntil(13)); 
    if (messageRecu.equals("m")) {
      etape = 4;
      }
  }
  else if (etatConnexionArduino == 2 && etape == 5) {
    messageRecu = trim(maConnexionArduino.readStringUntil(13)); 
    // A line "2500" gives 2.5.
    periode = parseFloat(messageRecu) / 1000;
    raz = millis();
  }
} // ********* fin serialEvent() **********


//######### Fin FONCTIONS #############

public void settings() {
  // Processing requires fullScreen() in settings(), not setup().
  fullScreen();
}

static public void main(String[] passedArgs) {
  // Launches the sketch by class name, appending any command-line arguments.
  String[] appletArgs = new String[] { "guitayourt_processing" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}

//*************** fin PROGRAMME ************

}
