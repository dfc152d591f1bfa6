package com.belvivo.kibistore.aty;

/**
 * The portrait form of SecondFullUIActivity.
 */
public class SecondFullUIActivity_Portrait extends SecondFullUIActivity {
}
