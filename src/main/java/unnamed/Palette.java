package unnamed;

/**
 * Colours of the match effects: the sparks a power punch throws (Camera.addBurst), chosen by the
 * facing of the fighter that took or blocked it (its hitEvent 29 or 21).
 */
public final class Palette {

    /** Sparks on a flipped fighter (facing right: the player's side): orange red. */
    public static int flippedColor = 0xFF5A28;
    /** Sparks on the other fighter: gold. */
    public static int normalColor = 0xFFD23C;
}
