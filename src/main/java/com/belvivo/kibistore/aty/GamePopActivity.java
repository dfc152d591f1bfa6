package com.belvivo.kibistore.aty;

/**
 * A hub page shown over the game; closePop with no name finishes it.
 */
public class GamePopActivity extends SecondFullUIActivity {
}
