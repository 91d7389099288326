package com.ea.game;

import java.io.DataInputStream;
import java.io.IOException;

// Runs a scripted set of moves for the five units of a team during set plays.
// While a script runs, each unit's mode is tracked here until it is done.
final class UnitScript {

    // Holds the behaviour script for this Script.
    private int[][] script;
    // Points to the current element of the script to use.
    private int cursor;
    // Deadline timer, a wait command stops waiting once the time passes it.
    private int deadline;

	// Target point, arrival distance and mode for each unit in the script.
	private static Vector3[] points = new Vector3[5];
	/**
	 * These arrays are static, so every UnitScript shares one set of unit targets and modes,
	 * indexed 0 to 4.
	 */
	private static int[] thresholds = new int[5];
	private static int[] modes = new int[5];
	// Different states for each unit
	private static final int m_Idle = 1633717102;
	private static final int m_Approach = -1846045530;
	private static final int m_Settle = 1309536080;
	private static final int m_Marked = 1;
	private static final int m_Open = -1090907022;

	/**
	 * Loads the unit script away.
	 * Loads up the points array only if it hasn't done so already.
	 * @param dis
	 */
	public UnitScript( DataInputStream dis )
	{
		for ( int i = 0; i < 5; i++ )
		{
			// Points are created only once and reused by every later script instance.
			if ( points[i] == null )
			{
				points[i] = new Vector3();
			}
		}
		
		load ( dis ); 
	}

    /**
     * Resets the script back to the beginning and clears every unit's state.
     */
    public final void reset()
    {
        cursor = 0;
        deadline = 0;
		// All five units go back to idle, so classifyMode returns -1 for each until a command sets
		// a mode.
		for ( int i = 0; i < 5; i++ )
		{
			points[i].set(0, 0, 0);
			thresholds[i] = 0;
			modes[i] = m_Idle;
		}		
    }

    /**
     * Fill the given point with the starting X and Z of the given player in the line.
     * @param act The person to fill with data.
	 * @param p The Point to fill.
     */
    public final void fillPoint(int act, Vector3 p)
    {
        // The first command stores three values per unit starting at index 1: X, Z, then arrival
        // distance. For unit 2, X is at 7 and Z at 8.
        p.x = script[0][act * 3 + 1];
        p.z = script[0][act * 3 + 2];
    }

    /**
     * Runs a step of this unit script.
     * @param time
     * @param units The units holding the team.
     * @return false when the script has finished or a wait timed out.
     */
    public final boolean runScript(int time, Unit[] units)
    {
		Ball b = units[0].getBall();
		Unit leader = b.getOwner();

		// Check statuses to see if they're triggered.
		for ( int i = 0; i < 5; i++ )
		{
			switch ( modes[i] )
			{
				case m_Approach:
					if ( isArrived( units[i], i ) )
					{
                        modes[i] = m_Idle;
					}
					break;

				case m_Open:
				case m_Marked:
					// Open and marked units go idle once they hold the ball.
					if ( leader == units[i] )
					{
                        modes[i] = m_Idle;
					}
					break;

				case m_Settle:
					// A settling unit must both be in place and in state 0 before it goes idle.
					if ( isArrived( units[i], i ) && units[i].getState() == 0 )
					{
                        modes[i] = m_Idle;
					}
					break;
			}
		}

        // A script that has run past its last command reports finished on every later call.
        if (cursor >= script.length)
            return false;

        if (script[cursor][0] == 1143248034) // Waiting on a condition.
        {
            int[] command = script[cursor];
			// Bit 5 of the unit mask chooses between waiting for all units and waiting for any;
			// bits 0 to 4 pick the units.
			boolean waitForAll = NumberCodec.hasBit(command[1], 5); // True for wait for all; false for wait for any.
			int outcome; // 1=go on, -1=timed out, 0=keep waiting.
            if (deadline < time) // Deadline passed?
            {
				// When the deadline passes, one condition code counts as success and every other
				// one ends the script.
				outcome = (command[2] == -1200232342) ? 1 : -1;
            }
            else
            {
                outcome = 0;
                switch (command[2]) // Depending on which condition we are waiting on.
                {
					case 217907659: // Wait for the chosen units to all get into position, or any one of them.
					{
						// With wait-for-all, the result starts as done and any chosen unit not yet
						// arrived cancels it. With wait-for-any, it starts as waiting and any
						// arrived unit ends it.
						outcome = waitForAll ? 1 : 0;
						for (int act = 0; act < 5; act++)
						{
							if (NumberCodec.hasBit(command[1], act) && isArrived( units[act], act ) != waitForAll)
							{
								outcome = waitForAll ? 0 : 1;
								break;
							}
						}
						break;
					}

                    case 252469329: // Wait for one of the chosen units to be ready.
                    {
                        for (int act = 0; act < 5; act++)
                        {
							if (NumberCodec.hasBit(command[1], act) && units[act].isIdle())
                            {
								outcome = 1;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            if (outcome == 1)
            {
                // Only the wait itself is passed here; the commands after it run on the next call.
                cursor++;
            }
            else if (outcome == -1)
            {
                return false;
            }
        }
        else
        {
            while (cursor < script.length) // Run through the commands up to the next wait.
            {
                switch (script[cursor][0])
                {
					case -124100671: // Aim a unit at another one and send it to the point it picks.
					{
						int[] command = script[cursor];
						Unit man = units[command[1]];
						// The side flag in the command is compared with the unit's own side, so
						// the same script works for both teams.
						man.setFollow(units[command[2]], (command[3] == -1857803550) == man.isFlipped(), time);
						Vector3 target = man.getTrackTarget();
						// A unit off the selected team is set straight to idle, so no wait is left
						// tracking it.
						setState(command[1], target.x, target.z, 19977, man.isOnSelectedTeam() ? command[4] : m_Idle);
						break;
					}

					case 0: // Send every unit to its starting spot.
					{
						for (int act = 0; act < 5; act++)
						{
							Unit man = units[act];
							int[] command = script[cursor];
							int base = act * 3 + 1;
							stepUnit(man, act, command[base], command[base + 1], command[base + 2], man.isSelected() ? m_Approach : m_Idle, time);
						}
						break;
					}

					case 1330716123: // Try to get into position.
                    {
                        int[] command = script[cursor];
						stepUnit(units[command[1]], command[1], command[3], command[4], command[5], command[6], time);
                        break;
                    }

                    case 1617574041: // Just move this player to specified position.
                    {
                        int[] command = script[cursor];
						stepUnit(units[command[1]], command[1], command[2], command[3], command[4], command[5], time);
                        break;
                    }

					case 1254558999: // Have the ball owner play action 11.
                    {
						// Without a ball owner the cursor does not advance, so this command is
						// tried again next call.
						if ( leader == null)
						{
							return true;
						}
                        if (!leader.isSelected())
                        {
                            leader.setTactic(11, time);
                        }
						break;
                    }

					case 1332197453: // Make the ball owner mark this unit.
                    {
						if ( leader == null)
						{
							return true;
						}
                        int[] command = script[cursor];
						Unit owner = units[0].getBall().getOwner();
						Unit marked = units[command[1]];
                        if (!owner.isSelected())
                        {
                            owner.setReceiver(marked);
                            owner.applyInput(4, time, true);
                        }
						modes[command[1]] = m_Marked;
						break;
                    }

					case 1386087462: // Have the ball owner play action 10.
                    {
						if ( leader == null)
						{
							return true;
						}
                        if (!leader.isSelected())
                        {
                            leader.setTactic(10, time);
                        }
						break;
                    }

					case 1143248034: // Start waiting for something to happen.
                    {
						// The deadline is the current time plus the wait's timeout, and the cursor
						// stays on the wait so the branch above handles it.
						deadline = time + script[cursor][3];
						return true;
                    }
                }
                cursor++;
            }
        }
        return true;
    }

    /**
     * Classifies the scripted mode the given player is in, and fills in the
     * position that goes with it.
     * @param man  The unit to make the classification for.
	 * @param act  The player index we're looking to classify for.
	 * @param pos  Filled with the position that goes with the mode.
	 * @return -1 if the player isn't in a scripted mode.
     */
    public static int classifyMode(Unit man, int act, Vector3 pos)
    {
        int where = -1;

		// Idle units are not in a scripted mode and keep the -1 result.
		if (modes[act] != m_Idle)
        {
            switch (modes[act])
            {
                case m_Approach:
                    where = 0;
					pos.copyFrom(points[act]);
                    break;

                case m_Open:
                    where = 2;
                    man.copyPositionTo(pos);
                    break;

                case m_Marked:
                    where = 1;
                    man.copyPositionTo(pos);
                    break;

				case m_Settle:
                    where = 3;
                    man.copyPositionTo(pos);
                    break;
            }
        }

        return where;
	}

    /**
     * In charge of moving the given unit to the point specified.
     * @param man The unit to move.
     * @param act The unit's index in the team.
     * @param toX Target position, X co-ord
     * @param toZ Target position, Z co-ord
     * @param within Within this distance to target: home is early.
     * @param mode The mode in which the units will be, when reaching target.
     * @param time Time to use.
     */
	private void stepUnit(Unit man, int act, int toX, int toZ, int within, int mode, int time)
    {
        int x = toX;
        int z = toZ;
        int newMode = m_Idle;

        // Script X co-ordinates are written for one side of the court and mirrored for the other
        // team.
        if (!man.isFlipped())
        {
            x = -x;
        }
        if (!man.isSelected())
        {
            man.setTactic(0, time);
            man.setTrackTarget(x, z);
        }
        // A mode is only recorded for a unit on the selected team; any other unit goes idle at
        // once.
        if (man.isOnSelectedTeam() && mode != m_Idle)
        {
            newMode = mode;
        }
        setState(act, x, z, within, newMode);
    }

    /**
     * Sets the target point, arrival distance and mode of the given player index.
     * @param act - The unit signals to set.
     * @param targX - The X-Z target position for the unit.
     * @param targZ
     * @param threshold - Distance within which the unit counts as arrived.
     * @param mode - The mode in which the units will be, when reaching target.
     */
    private static void setState(int act, int targX, int targZ, int threshold, int mode)
    {
		points[act].x = targX;
		points[act].z = targZ;
		thresholds[act] = threshold;
		modes[act] = mode;
    }

    /**
     * returns whether the given unit has arrived at their set target point, according to the
     * threshold in the state.
     * @param man Which unit to check for.
     * @param act Who we're checking for in the team.
	 * @return Have they made it home yet?
     */
    private static boolean isArrived(Unit man, int act)
    {
		Vector3 temp = NumberCodec.obtainPoint();
		temp.setDifference(man.getPosition(), points[act]);
		temp.y = 0;
		// Distances are compared squared, with Y ignored, so this avoids a square root. The
		// threshold is squared with the same fixed-point multiply as the vector length.
		int dist = temp.lengthSquared();
		NumberCodec.releasePoint(temp);
        return (dist <= NumberCodec.mul( thresholds[act], thresholds[act] ) );
    }

    /**
     * Loads an AI script for the team, from the data read off the given stream.
     * @param dis
     */
    private void load(DataInputStream dis)
    {
        try
        {
            // The count includes the first command, which holds the starting spots, so len must be
            // at least 1.
            short len = NumberCodec.swapBytes(dis.readShort());
            script = new int[len][];
            int[] first = new int[16];
            for (int i = 1; i < 16; i++) // The first command holds each player's starting spot.
            {
				// Index 0 is left unused in the first command, so unit values start at index 1,
				// matching fillPoint.
				first[i] = NumberCodec.mul(NumberCodec.swapBytes(dis.readInt()),19975);
            }
            for (int a = 0; a < 5; a++) // Mirror the Z co-ordinates.
            {
                // Z is mirrored as 499384 minus the value, in the same way as the position
                // commands below.
                first[a * 3 + 1 + 1] = 499384 - first[a * 3 + 1 + 1];
            }
            script[0] = first;
            // Unknown keys leave that entry null, and runScript would then fail on it.
            for (int i = 1; i < len; i++) // Iterate through each command.
            {
                int key = NumberCodec.swapBytes(dis.readInt());
                switch (key) // Each case is data for an individual type of script command.
                {
					case -124100671:
					{
						script[i] = new int[5];
						script[i][0] = key;
						script[i][1] = dis.readByte();
						script[i][2] = dis.readByte();
						script[i][3] = NumberCodec.swapBytes(dis.readInt());
						script[i][4] = NumberCodec.swapBytes(dis.readInt());
						break;
					}
					case 1143248034:
                    {
                        script[i] = new int[4];
						script[i][0] = key;
						script[i][1] = dis.readByte();
						script[i][2] = NumberCodec.swapBytes(dis.readInt());
						script[i][3] = NumberCodec.swapBytes(dis.readInt());
                        break;
                    }
                    case 1254558999:
                    case 1386087462:
                    {
                        script[i] = new int[1];
                        script[i][0] = key;
                        break;
                    }
					case 1330716123:
					{
						script[i] = new int[7];
						script[i][0] = key;
						script[i][1] = dis.readByte();
						script[i][2] = dis.readByte();
						script[i][3] = NumberCodec.mul(NumberCodec.swapBytes(dis.readInt()), 19975);
						script[i][4] = 499384 - NumberCodec.mul(NumberCodec.swapBytes(dis.readInt()), 19975);
						script[i][5] = NumberCodec.mul(NumberCodec.swapBytes(dis.readInt()), 19975);
						script[i][6] = NumberCodec.swapBytes(dis.readInt());
						break;
					}
                    case 1332197453:
                    {
                        script[i] = new int[2];
                        script[i][0] = key;
                        script[i][1] = dis.readByte();
                        break;
                    }
					case 1617574041:
                    {
                        script[i] = new int[6];
                        script[i][0] = key;
                        script[i][1] = dis.readByte();
						script[i][2] = NumberCodec.mul(NumberCodec.swapBytes(dis.readInt()), 19975);
                        script[i][3] = 499384 - NumberCodec.mul(NumberCodec.swapBytes(dis.readInt()), 19975);
						script[i][4] = NumberCodec.mul(NumberCodec.swapBytes(dis.readInt()), 19975);
						script[i][5] = NumberCodec.swapBytes(dis.readInt());
                        break;
                    }
                }
            }
        }
        catch (IOException e)
        {
        }
        catch (Exception e)
        {
        }
    }

    /**
     * This constructor cannot be called from outside; every script must be built from a stream.
     */
    private UnitScript()
    {
    }
}
