/*
 * Tests Ball.tryBounce against a floor contact and against hits at both rims, and each test calls
 * NumberCodec.initialize first. The first test starts a ball just above the floor and checks its
 * rebound speeds. The second fills Ball and Difficulty from hand-written save streams, so the last
 * shooter and the shot clock are known, and then checks which rim resets the clock.
 */
package com.ea.game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class BallTest {
    @Test
    public void floorBounceLiftsTheBallAndKeepsPartOfItsSpeed() {
        NumberCodec.initialize();
        Vector3 position = new Vector3();
        position.set(0, 3990, 0);
        Vector3 velocity = new Vector3();
        velocity.set(131072, -262144, 0);

        // From y 3990 falling at -262144, the bounce must lift the ball above 7990. The test
        // expects x to drop from 131072 to 100000 and y to flip to 193984, roughly three quarters
        // of each speed.
        assertTrue(new Ball().tryBounce(position, velocity, true, 0));
        assertTrue(position.y > 7990);
        assertEquals(193984, velocity.y);
        assertEquals(100000, velocity.x);
    }

    @Test
    public void rimHitResetsTheShotClockOnlyAtTheHoopTheShootingTeamAttacks() throws IOException {
        NumberCodec.initialize();
        // getSquadAt is called only after this constructor has run.
        new GameEngine(null, null);
        Ball ball = new Ball();
        Squad home = GameEngine.getSquadAt(0);
        home.addPlayer(null, ball, 0, 0);
        ball.setTeams(home, GameEngine.getSquadAt(1));

        // Saved ball whose last shooter is home unit 0 (id 1); a new Squad attacks the -x hoop.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(0);
        for (int i = 0; i < 10; i++)
            out.writeInt(i == 8 ? 1 : 0);
        for (int i = 0; i < 14; i++)
            out.writeInt(0);
        out.write(new byte[8]);
        ball.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        // Saved match state with 5000 ms left on the shot clock.
        bytes.reset();
        for (int i = 0; i < 6; i++)
            out.writeInt(0);
        out.writeBoolean(false);
        // Only the int after the boolean is non-zero, and the getCountdown checks below read it
        // back as the shot clock.
        out.writeInt(5000);
        for (int i = 0; i < 9; i++)
            out.writeInt(0);
        out.write(new byte[128]);
        Difficulty.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        Vector3 velocity = new Vector3();
        velocity.set(65536, 0, 0);
        Vector3 atRim = new Vector3();
        atRim.set(817844, 199753, 0);
        assertTrue(ball.tryBounce(atRim, velocity, true, 0));
        // A hit at the +x rim, which the home squad does not attack, leaves the clock at 5000.
        assertEquals(5000, Difficulty.getCountdown());

        velocity.set(-65536, 0, 0);
        atRim.set(-817844, 199753, 0);
        assertTrue(ball.tryBounce(atRim, velocity, false, 0));
        // The mirrored hit at -x, the hoop the shooter's squad attacks, resets the clock to 24000.
        assertEquals(24000, Difficulty.getCountdown());
    }
}
