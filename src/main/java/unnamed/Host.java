package unnamed;

/**
 * What the menus ask of the program that hosts the game: GameMidlet is their Navigator.
 */
public final class Host {

    public interface Navigator {
        /** Leaves the menus: the main menu's Exit, which ends the program. */
        void openMenu();
    }
}
