package unnamed;

import valvalio.Main;

/**
 * The other phone of {@link LobbyTest}, in a process of its own: it joins the first game it finds,
 * leaves the lobby, joins again, and prints the units of the match that the host starts.
 */
public final class SecondPhone {
    private static void join(Main main) throws Exception {
        // These taps open the menu for joining; the search then waits up to 60 seconds for a
        // service.
        for (int key : new int[] {13, 13, 16, 13, 16}) Phone.tap(key);
        Phone.waitFor(60, () -> main.bluetooth != null && main.bluetooth.services.size() > 0);
        Phone.tap(16);
        Phone.waitFor(30, () -> main.bluetooth.connected);
    }

    public static void main(String[] args) throws Exception {
        Main main = Phone.start();
        main.playerName = "Guest";
        main.character = 2;
        join(main);
        Thread.sleep(3000);
        Phone.tap(18);
        // Leaving the lobby clears the bluetooth field.
        Phone.waitFor(10, () -> main.bluetooth == null);
        Phone.tap(18);
        Thread.sleep(2000);
        join(main);
        Phone.waitFor(60, () -> main.currentGameType == 2 && main.currentUnits != null);
        for (int i = 0; i < main.currentUnits.length; i++) {
            Unit unit = main.currentUnits[i];
            // The last field is true when the unit talks over the first connection.
            System.out.println("UNIT " + unit.id + " " + unit.side + " " + unit.onPlayerTeam + " " + unit.character + " " + unit.label
                + " " + (unit.channel == main.bluetooth.connections.elementAt(0)));
        }
        System.out.println("END");
        // System.exit ends the process even while other threads still run.
        System.exit(0);
    }
}
