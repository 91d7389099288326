/*
 * Tracks the basketball: who holds it, how it flies and bounces while loose, and which units may
 * take it. Each frame, update lets the owner place a held ball through resolveRequests. A loose
 * ball is integrated in substeps by step, which also decides undecided shots and hands the ball to
 * a reachable unit through Unit.dropBall. pass, shoot, shootBall, bounceOffRim, block, knockLoose
 * and trySteal change the state, free the holder through releaseOwner, and several call
 * sendChasers so the nearest free unit of each team runs to the predicted landing point. Vector
 * temporaries come from NumberCodec push/pop and obtain/release pairs that are matched within each
 * method, setTeams must run before update, and readState mirrors writeState field by field.
 */
package com.ea.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Ball {
	/**
	 * Offsets that shoot applies to the release point. Heading rows 0 and 1 shift x by
	 * SIDE_OFFSET; other rows shift x by FACING_OFFSET toward the sign of the heading's x.
	 * RELEASE_HEIGHT is added to the shooter's height.
	 */
	private static int FACING_OFFSET = 53871;

	private static int SIDE_OFFSET = 13468;

	private static int RELEASE_HEIGHT = 169279;

	/**
	 * Index 0 is the home squad and index 1 the away squad. Team numbers from Unit.getTeam index
	 * this array, teamAllowed and exclusiveUnits alike.
	 */
	private Squad[] squads;

	/**
	 * Unit holding the ball, or null while it is loose. While it is set, update lets the owner
	 * place the ball and step skips its touch scan.
	 */
	private Unit owner;

	/**
	 * Unit skipped by the touch scan in step. It is set to the passer by pass and to the shooter
	 * by shoot, shootBall and bounceOffRim, so the ball is not taken straight back; most state
	 * changes clear it.
	 */
	private Unit ignoredUnit;

	/**
	 * Per team, one unit that may still take the ball while that team's teamAllowed flag is false.
	 */
	private Unit[] exclusiveUnits;

	/**
	 * Touch rules that update copies back into teamAllowed and exclusiveUnits once exclusiveTimer
	 * reaches zero or below.
	 */
	private Unit[] savedExclusiveUnits;

	private Unit passer;

	/**
	 * Most recent unit to touch or hold the ball. step compares its team with each scanned team to
	 * pick the touch rule, and block hands it to the goaltending check.
	 */
	private Unit lastToucher;

	/**
	 * Previous holder: the passer, shooter, robbed carrier or knocked-loose owner. getShooter
	 * returns it, and gainPossession clears it.
	 */
	private Unit lastOwner;

	/**
	 * Intended catcher of the current pass. During a pass by its own team, only this unit is
	 * handed the ball.
	 */
	private Unit passReceiver;

	private Vector3 position;

	private Vector3 velocity;

	/**
	 * Base point of the hoop frame at the negative-x end. tryBounce negates x on the parts to test
	 * the other end.
	 */
	private Vector3 frameOrigin;

	/**
	 * Six faces of the frame, each with a size, an offset from frameOrigin and an outward normal.
	 * A zero size component marks the axis the face is flat across.
	 */
	private Vector3[] frameSizes;

	private Vector3[] frameOffsets;

	private Vector3[] frameNormals;

	/**
	 * Ball phase: -1 held (gainPossession), 0 shot in flight, 1 pass in flight, 2 loose, 3 knocked
	 * loose (knockLoose), 4 missed shot.
	 */
	private int state;

	/**
	 * Pass timing in the units of time. passDuration is (flightTime*1000)>>16, so a flightTime of
	 * 65536 gives 1000. Once it has elapsed, step stops ignoring the passer.
	 */
	private int passStartTime;

	private int passDuration;

	private int shotTime;

	private int possessionTime;

	/**
	 * Time of the last knockLoose. While state is 3, step lets no unit take the ball for 500 after
	 * it.
	 */
	private int deflectTime;

	private int shotType;

	/**
	 * Counts down by (dt*1000)>>16 in each update and is active only while positive.
	 */
	private int exclusiveTimer;

	/**
	 * Per-team permission to take a loose ball, set by setTouchAllowed and by pass.
	 */
	private boolean[] teamAllowed;

	private boolean[] savedTeamAllowed;

	/**
	 * Whether gainPossession counted the current possession. Releasing the owner clears it.
	 */
	private boolean possessionCounted;

	/**
	 * False from shoot or shootBall until step scores or misses the shot, or until block or
	 * gainPossession sets it back. While it is false, step runs the basket and miss checks.
	 */
	private boolean shotResolved;

	/**
	 * Set when tryBounce finds the ball touching the rim or a frame part. shoot and shootBall
	 * clear it, and it goes into the miss record.
	 */
	private boolean hitRim;

	/**
	 * Set by tryBounce when a falling ball below rim height is within 6991 of the hoop centre, and
	 * by shootBall. shoot and setTeams clear it.
	 */
	public boolean nearRim;

	/**
	 * Allocates two slots per team and six frame parts. The real values come from setTeams, which
	 * must run before update.
	 */
	public Ball() {
		this.squads = new Squad[2];

		this.exclusiveUnits = new Unit[2];

		this.teamAllowed = new boolean[2];

		this.savedExclusiveUnits = new Unit[2];

		this.savedTeamAllowed = new boolean[2];

		this.position = new Vector3();

		this.velocity = new Vector3();

		this.frameOrigin = new Vector3();

		this.frameSizes = new Vector3[6];

		this.frameOffsets = new Vector3[6];

		this.frameNormals = new Vector3[6];

		for (int i = 0; i < 6; i++) {
			this.frameSizes[i] = new Vector3();

			this.frameOffsets[i] = new Vector3();

			this.frameNormals[i] = new Vector3();
		}
	}

	/**
	 * Leaves the ball loose (state 2) at frameOrigin with no owner, both teams allowed to touch
	 * and zero velocity, then builds the frame. Faces 0 and 1 sit 3278 apart in x, faces 2 and 3
	 * at about ±39950 in y, and faces 4 and 5 at ±59926 in z. Together they bound a box 3278 by
	 * 79901 by 119852 whose normals all point outward.
	 */
	public final void setTeams(Squad home, Squad away) {
		this.squads[0] = home;

		this.squads[1] = away;

		this.owner = null;

		this.ignoredUnit = null;

		this.state = 2;

		this.lastToucher = null;

		this.passer = null;

		this.lastOwner = null;

		this.possessionCounted = false;

		this.deflectTime = 0;

		this.shotResolved = true;

		this.hitRim = false;

		this.nearRim = false;

		this.exclusiveTimer = 0;

		for (int i = 0; i < 2; i++) {
			this.teamAllowed[i] = true;

			this.exclusiveUnits[i] = null;

			this.savedTeamAllowed[i] = true;

			this.savedExclusiveUnits[i] = null;
		}

		this.frameOrigin.x = -858941;

		this.frameOrigin.y = 219728;

		this.frameOrigin.z = 0;

		this.position.x = this.frameOrigin.x;

		this.position.y = this.frameOrigin.y;

		this.position.z = this.frameOrigin.z;

		this.velocity.x = 0;

		this.velocity.y = 0;

		this.velocity.z = 0;

		this.frameSizes[0].set(0, 79901, 119852);

		this.frameOffsets[0].set(0, 0, 0);

		this.frameNormals[0].set(-65536, 0, 0);

		this.frameSizes[1].set(0, 79901, 119852);

		this.frameOffsets[1].set(3278, 0, 0);

		this.frameNormals[1].set(65536, 0, 0);

		this.frameSizes[2].set(3278, 0, 119852);

		this.frameOffsets[2].set(1639, 39950, 0);

		this.frameNormals[2].set(0, 65536, 0);

		this.frameSizes[3].set(3278, 0, 119852);

		this.frameOffsets[3].set(1639, -39951, 0);

		this.frameNormals[3].set(0, -65536, 0);

		this.frameSizes[4].set(3278, 79901, 0);

		this.frameOffsets[4].set(1639, 0, -59926);

		this.frameNormals[4].set(0, 0, -65536);

		this.frameSizes[5].set(3278, 79901, 0);

		this.frameOffsets[5].set(1639, 0, 59926);

		this.frameNormals[5].set(0, 0, 65536);
	}

	/**
	 * Drops every unit reference, squads included. setTeams has to run again before update, step
	 * or sendChasers, since they read squads.
	 */
	public final void clearOwners() {
		this.owner = null;

		this.ignoredUnit = null;

		this.passer = null;

		this.lastToucher = null;

		this.lastOwner = null;

		this.passReceiver = null;

		for (int i = 0; i < 2; i++) {
			this.exclusiveUnits[i] = null;

			this.savedExclusiveUnits[i] = null;

			this.squads[i] = null;
		}
	}

	/**
	 * An exclusive unit only matters while its team's flag is false. pass passes null for both
	 * teams.
	 */
	public final void setTouchAllowed(boolean homeAllowed, boolean awayAllowed, Unit homeUnit, Unit awayUnit) {
		this.teamAllowed[0] = homeAllowed;

		this.teamAllowed[1] = awayAllowed;

		this.exclusiveUnits[0] = homeUnit;

		this.exclusiveUnits[1] = awayUnit;
	}

	public final void setPossessionTime(int time) {
		this.possessionTime = time;
	}

	/**
	 * True for any unit of a team whose flag is set, or for that team's exclusive unit. The team
	 * number indexes two-slot arrays, so it must be 0 or 1.
	 */
	public final boolean canPlayerTouch(Unit unit) {
		int team = unit.getTeam();

		if (this.teamAllowed[team] || unit == this.exclusiveUnits[team]) {
			return true;
		}

		return false;
	}

	/**
	 * A held ball moves with its owner, so the owner's velocity is returned instead of the stored
	 * one, which keeps its last loose value.
	 */
	public final Vector3 getVelocity() {
		if (this.owner == null) {
			return this.velocity;
		}

		return this.owner.getVelocity();
	}

	public final void stopBall() {
		this.velocity.setZero();
	}

	public final void update(int time, int dt) {
		// A held state with no owner is turned into a loose deflection at the current velocity.
		// knockLoose accepts the null previous owner here because it equals the null owner.
		if ((this.state == -1) && (this.owner == null)) {
			this.knockLoose(null, null, this.velocity, time, dt);
		}

		int previousState = this.state;

		// Example: with dt 65536 the timer drops by 1000. When it reaches zero or below, the saved
		// touch rules return and chasers are sent toward the landing point.
		if (this.exclusiveTimer > 0) {
			this.exclusiveTimer -= (dt * 1000) >> 16;

			if (this.exclusiveTimer <= 0) {
				this.setTouchAllowed(this.savedTeamAllowed[0], this.savedTeamAllowed[1], this.savedExclusiveUnits[0],
						this.savedExclusiveUnits[1]);

				this.sendChasers(this.velocity, this.position, time);
			}
		}

		if (this.owner != null) {
			this.owner.resolveRequests(this, this.position, time, dt);
		} else {
			// A loose ball advances in substeps of stepSize, each moving game time by stepTime.
			// Near either hoop the steps are about four times finer.
			int stepSize = 1310;

			int stepTime = 20;

			// finer steps close to the hoop
			int distanceX = 833867 - Math.abs(this.position.x);

			// The test uses the squared distance in the x-z plane from the nearer hoop at x
			// ±833867, compared against 389663.
			if (NumberCodec.mul(distanceX, distanceX)
					+ NumberCodec.mul(this.position.z, this.position.z) < 389663) {
				stepSize = 327;

				stepTime = 5;
			}

			// Example with stepSize 1310 and dt 3000: steps is 2, span is 40 and start is time-40.
			// The loop calls step at time-20 and at time with 1310 each and leaves dt at 380 for
			// the final call at time. The loop stops once dt is no longer above stepSize, so a
			// remainder equal to stepSize also goes to that last call.
			if (dt > stepSize) {
				int steps = dt / stepSize;

				int span = steps * stepTime;

				int increment = (span << 16) / steps;

				int elapsed = 0;

				int start = time - span;

				while (dt > stepSize) {
					elapsed += increment;

					this.step(start + (elapsed >> 16), stepSize);

					dt -= stepSize;
				}

				time = start + span;
			}

			if (dt > 0) {
				this.step(time, dt);
			}

			// step() may hand the ball to a unit through Unit.dropBall, so the new owner is
			// placed at once rather than a frame late.
			if (this.owner != null) {
				this.owner.resolveRequests(this, this.position, time, dt);
			}
		}

		// Leaving the shot state (0) during this update turns aiming off, whether the shot scored,
		// missed or was caught.
		if ((previousState == 0) && (previousState != this.state)) {
			GameEngine.setAiming(false);
		}
	}

	/**
	 * Moves a loose ball by one substep, then lets a unit take it. States 0 to 4 are integrated;
	 * any other state, such as -1, goes straight to the touch scan.
	 */
	private void step(int time, int dt) {
		physics: {
			switch (this.state) {
			case 0:

			case 2:

			case 3:

			case 4:

				break;

			case 1:

				// Once the pass time is up, the passer may take the ball again, and if nobody
				// holds it chasers run to the landing point.
				if (time - this.passStartTime >= this.passDuration) {
					this.ignoredUnit = null;

					if (this.owner == null) {
						this.sendChasers(this.velocity, this.position, time);
					}
				}

				break;

			default:

				break physics;
			}

			// previous keeps the position from before the step for the out-of-bounds check. The
			// new values go into pushed temporaries so the shot checks can change them before they
			// are stored back.
			Vector3 previous = NumberCodec.pushPoint();

			previous.copyFrom(this.position);

			// Position moves with the old velocity, and then velocity.y drops by 481689 scaled by
			// dt.
			this.position.addScaled(this.velocity, dt);

			this.velocity.y += NumberCodec.mul(-481689, dt);

			Vector3 newVelocity = NumberCodec.pushPoint(this.velocity.x, this.velocity.y, this.velocity.z);

			Vector3 newPosition = NumberCodec.pushPoint(this.position.x, this.position.y, this.position.z);

			// While the shot is undecided, the hoop at the end matching the sign of the ball's x
			// is used.
			if (!this.shotResolved) {
				Vector3 hoop = NumberCodec.pushPoint((newPosition.x > 0) ? 833867 : -833867, 199753, 0);

				Vector3 offset = NumberCodec.pushPoint();

				offset.setDifference(newPosition, hoop);

				offset.y = 0;

				// For a falling ball below rim height: within lengthSquared 746 of the hoop centre
				// and no more than 7990 under the rim counts as a basket. More than 7990 under the
				// rim counts as a miss, which moves state to 4 and sends chasers once. A ball
				// between those cases stays undecided.
				if ((newVelocity.y < 0) && (newPosition.y < 199753)) {
					if ((offset.lengthSquared() <= 746) && (199753 - newPosition.y <= 7990)) {
						this.shotResolved = true;

						// A made basket keeps part of its speed, turns x and z back toward the
						// hoop centre, and clamps y so the ball keeps falling.
						newVelocity.scale(49152);

						offset.normalize();

						newVelocity.x = -offset.x;

						newVelocity.z = -offset.z;

						newVelocity.x = NumberCodec.clamp(newVelocity.x, -32768, 32768);

						newVelocity.y = NumberCodec.clamp(newVelocity.y, -262144, -32768);

						newVelocity.z = NumberCodec.clamp(newVelocity.z, -32768, 32768);

						Difficulty.recordBasket(this.lastOwner, this.shotType, time);

						this.state = 2;
					} else if (199753 - newPosition.y > 7990) {
						this.shotResolved = true;

						Difficulty.recordMiss(this.shotType, this.hitRim, time);

						if (this.state != 4) {
							this.state = 4;

							this.sendChasers(newVelocity, newPosition, time);
						}
					}

					this.ignoredUnit = null;
				} else if (this.hitRim && (NumberCodec.dot(newVelocity, offset) >= 0)) {
					boolean missed = true;

					if (offset.lengthSquared() < 3424) {
						// 481689 × 8916 is close to 65536 squared, so multiplying by 8916 acts as
						// dividing by the gravity used above. peakHeight then follows from motion
						// over that time.
						int fallTime = NumberCodec.mul(newVelocity.y, 8916);

						int peakHeight = newPosition.y + (NumberCodec.mul(newVelocity.y, fallTime)
								+ NumberCodec.mul(-240845, NumberCodec.mul(fallTime, fallTime)));

						int drop = hoop.y - peakHeight;

						int discriminant;

						// A positive discriminant means the peak is above the rim, and the landing
						// point at fallTime+root must then pass lengthSquared 3424. A peak at or
						// below the rim is not called a miss here.
						if ((discriminant = NumberCodec.mul(drop << 1, -8916)) > 0) {
							int root = NumberCodec.sqrt(discriminant);

							if (root + fallTime >= 0) {
								Vector3 landing = NumberCodec.obtainPoint(newVelocity.x, newVelocity.y, newVelocity.z);

								landing.scale(fallTime + root);

								landing.add(newPosition);

								landing.y = 0;

								if (landing.lengthSquared() < 3424) {
									missed = false;
								}

								NumberCodec.releasePoint(landing);
							}
						} else {
							missed = false;
						}
					}

					if (missed) {
						this.state = 4;

						this.sendChasers(newVelocity, newPosition, time);
					}
				}

				// Pops hoop and offset. The three points pushed earlier are popped at the end of
				// the block.
				NumberCodec.popPoints(2);
			}

			this.position.copyFrom(newPosition);

			this.velocity.copyFrom(newVelocity);

			Difficulty.checkOutOfBounds(previous, time);

			NumberCodec.popPoints(3);
		}

		// For 500 after knockLoose, no unit can take the ball.
		if ((this.state == 3) && (time - this.deflectTime < 500)) {
			return;
		}

		// Scans the units team by team. The first unit in a team that qualifies gets the ball
		// through dropBall, which ends that team's scan.
		if (this.owner == null) {
			for (int team = 0; team < 2; team++) {
				if (this.teamAllowed[team]) {
					for (int index = 0; index < 5; index++) {
						Unit unit = this.squads[team].getUnit(index);

						if (unit != this.ignoredUnit) {
							boolean touched = false;

							// When the other team touched it last, a unit may intercept a pass
							// (recorded as an interception), and in states 2 and above a unit
							// within reach and 7990 takes it.
							if ((this.lastToucher != null) && (this.lastToucher.getTeam() != team)) {
								if (this.state == 1) {
									if (touched = unit.canIntercept(this.position, this.passer, time)) {
										Difficulty.recordInterception(this.passer, unit, time);
									}
								} else if ((this.state >= 2)
										&& unit.canReach(this.position, unit.getTuning().reach, 7990, time)) {
									touched = true;
								}
							} else if ((this.state == 1)
									&& unit.canReach(this.position, unit.getTuning().reach, 15980, time)) {
								if (unit == this.passReceiver) {
									touched = true;
								}
							} else if (((this.state != 0) || (this.lastToucher.getTeam() != team))
									&& (this.position.y < 199753)
									&& unit.canReach(this.position, unit.getTuning().reach, 7990, time)) {
								touched = true;
							}

							if (touched) {
								this.ignoredUnit = null;

								unit.dropBall(this, time, dt, false);

								if ((this.state == 1) && (!GameEngine.isBusy())) {
									GameEngine.playSound(52);
								}

								break;
							}
						}
					}
				} else if ((this.exclusiveUnits[team] != null) && (this.exclusiveUnits[team] != this.ignoredUnit)
						&& (this.exclusiveUnits[team].canReach(this.position,
								this.exclusiveUnits[team].getTuning().reach, 7990, time))) {
					this.ignoredUnit = null;

					this.exclusiveUnits[team].dropBall(this, time, dt, false);

					if ((this.state == 1) && (!GameEngine.isBusy())) {
						GameEngine.playSound(52);
					}
				}
			}
		}
	}

	/**
	 * Tests one end for contact and changes ballPosition and ballVelocity in place, returning true
	 * on any bounce. The floor is checked only on the rightSide call, before the end-zone test.
	 */
	public final boolean tryBounce(Vector3 ballPosition, Vector3 ballVelocity, boolean rightSide, int time) {
		// The ball is pushed back along its own path by its depth below 7990, at most five times.
		// y is forced to 7991 on the fifth pass so the loop ends. The bounce uses restitution
		// 48496, and x and z are then damped by 50000.
		if (rightSide && (ballPosition.y <= 7990)) {
			Vector3 direction = NumberCodec.obtainPoint(ballVelocity.x, ballVelocity.y, ballVelocity.z);

			direction.x <<= 2;

			direction.y <<= 2;

			direction.z <<= 2;

			direction.normalize();

			int depth = 7990 - ballPosition.y;

			int attempts = 5;

			do {
				ballPosition.addScaled(direction, -depth);

				if (--attempts == 0) {
					ballPosition.y = 7991;
				}
			} while (ballPosition.y <= 7990);

			NumberCodec.releasePoint(direction);

			reflect(ballVelocity, NumberCodec.pushPoint(0, 65536, 0), 48496);

			NumberCodec.popPoints(1);

			ballVelocity.x = NumberCodec.mul(ballVelocity.x, 50000);

			ballVelocity.z = NumberCodec.mul(ballVelocity.z, 50000);

			return true;
		}

		// Everything below applies only within 812998 or more of centre court on the tested side.
		if (rightSide) {
			if (ballPosition.x < 812998) {
				return false;
			}
		} else if (ballPosition.x > -812998) {
			return false;
		}

		// Rim test within 7990 of rim height. The nearest rim point lies 15502 from the hoop
		// centre toward the ball. Contact means the ball is within lengthSquared 974 of a point
		// 521 out along the rim normal and is moving into the rim.
		if (Math.abs(ballPosition.y - 199753) <= 7990) {
			Vector3 hoop = NumberCodec.pushPoint(rightSide ? 833867 : -833867, 199753, 0);

			Vector3 offset = NumberCodec.pushPoint();

			int distance = 0;

			offset.setDifference(ballPosition, hoop);

			offset.y = 0;

			// Straight above the centre there is no direction to the rim, so the rim test is
			// skipped and distance stays 0.
			if ((offset.x != 0) || (offset.z != 0)) {
				distance = offset.normalize();

				Vector3 rimPoint = NumberCodec.pushPoint();

				rimPoint.setScaled(offset, 15502);

				rimPoint.add(hoop);

				Vector3 rimNormal = NumberCodec.pushPoint();

				rimNormal.setDifference(ballPosition, rimPoint);

				rimNormal.normalize();

				Vector3 contactPoint = NumberCodec.pushPoint();

				contactPoint.setScaled(rimNormal, 521);

				contactPoint.add(rimPoint);

				Vector3 toContact = NumberCodec.pushPoint();

				toContact.setDifference(ballPosition, contactPoint);

				if ((toContact.lengthSquared() < 974) && (NumberCodec.dot(ballVelocity, rimNormal) < 0)) {
					reflect(ballVelocity, rimNormal, 16384);

					// A rim hit at the end that the last owner's team attacks resets the
					// countdown.
					if ((this.lastOwner != null)
							&& ((this.squads[this.lastOwner.getTeam()].attacksPositive() && rightSide)
									|| (!this.squads[this.lastOwner.getTeam()].attacksPositive() && !rightSide))) {
						Difficulty.resetCountdown();
					}

					this.hitRim = true;
				}

				NumberCodec.popPoints(4);
			}

			NumberCodec.popPoints(2);

			if ((distance < 6991) && (ballPosition.y < 199753) && (ballVelocity.y < 0)) {
				this.nearRim = true;
			}

			// Once hitRim is set, a ball in the rim band returns here with possession set to -1,
			// and the frame test is not reached.
			if (this.hitRim) {
				Difficulty.setPossession(-1, time);

				return true;
			}
		}

		// Frame test over the six faces. The right end negates x on each face centre and normal.
		Vector3 direction = NumberCodec.pushPoint(ballVelocity.x, ballVelocity.y, ballVelocity.z);

		Vector3 partCentre = NumberCodec.pushPoint();

		Vector3 partNormal = NumberCodec.pushPoint();

		direction.x <<= 2;

		direction.y <<= 2;

		direction.z <<= 2;

		direction.normalize();

		for (int part = 0; part < 6; part++) {
			partCentre.copyFrom(this.frameOrigin);

			partCentre.add(this.frameOffsets[part]);

			if (rightSide) {
				partCentre.x = -partCentre.x;
			}

			boolean near = true;

			// Broad check: on each axis where the face has extent, the ball must be within half
			// the size plus 7990 of the face centre. The flat axis is skipped and left to the
			// plane distance.
			for (int axis = 0; axis < 3; axis++) {
				if (this.frameSizes[part].getComponent(axis) != 0) {
					int half = this.frameSizes[part].getComponent(axis) >> 1;

					if ((ballPosition.getComponent(axis) < partCentre.getComponent(axis) - half - 7990)
							|| (ballPosition.getComponent(axis) > partCentre.getComponent(axis) + half + 7990)) {
						near = false;

						break;
					}
				}
			}

			if (near) {
				partNormal.copyFrom(this.frameNormals[part]);

				if (rightSide) {
					partNormal.x = -partNormal.x;
				}

				// planeDistance is the ball's signed distance from the face plane, positive on the
				// normal's side.
				int planeOffset = -NumberCodec.dot(partNormal, partCentre);

				int planeDistance;

				if (Math.abs(planeDistance = NumberCodec.dot(ballPosition, partNormal) + planeOffset) <= 7990) {
					int approach;

					// A steep crossing (|approach| over 512) walks the ball back 128 at a time
					// along its path until it leaves the face's extent or is more than 7990 from
					// the plane. A grazing ball moving away skips the face; one moving in is
					// pushed out to 7990 on the normal side.
					if (Math.abs(approach = NumberCodec.dot(direction, partNormal)) > 512) {
						// step back along the path until the ball leaves the part
						boolean inside;

						do {
							ballPosition.addScaled(direction, -128);

							inside = true;

							for (int axis = 0; axis < 3; axis++) {
								if (this.frameSizes[part].getComponent(axis) != 0) {
									int half = this.frameSizes[part].getComponent(axis) >> 1;

									if ((ballPosition.getComponent(axis) < partCentre.getComponent(axis) - half)
											|| (ballPosition.getComponent(axis) > partCentre.getComponent(axis) + half)) {
										inside = false;

										break;
									}
								}
							}
						} while (inside
								&& (Math.abs(NumberCodec.dot(ballPosition, partNormal) + planeOffset) <= 7990));
					} else {
						if (approach > 0) {
							continue;
						}

						ballPosition.addScaled(partNormal, 7990 - planeDistance);
					}

					// Frame hits bounce with restitution 32768 and turn an undecided shot into a
					// miss (state 4) with chasers sent. shotResolved is left false, so step still
					// records the miss.
					reflect(ballVelocity, partNormal, 32768);

					if (!this.shotResolved) {
						this.state = 4;

						this.sendChasers(ballVelocity, ballPosition, time);
					}

					this.hitRim = true;

					// Pops the three points pushed for the frame test before the early return.
					NumberCodec.popPoints(3);

					return true;
				}
			}
		}

		NumberCodec.popPoints(3);

		return false;
	}

	// reflects the velocity off a surface with the given normal and restitution
	private static void reflect(Vector3 ballVelocity, Vector3 normal, int restitution) {
		// The velocity gains -(restitution + 65536)·(v·n)·n. With normals stored at length 65536,
		// as setTeams builds them, the velocity along the normal is removed and then returned
		// scaled by restitution.
		int dot = NumberCodec.dot(ballVelocity, normal);

		int factor = restitution + 65536;

		Vector3 change = NumberCodec.obtainPoint();

		int amount = NumberCodec.mul(-factor, dot);

		change.copyFrom(normal);

		change.scale(amount);

		ballVelocity.add(change);

		NumberCodec.releasePoint(change);
	}

	/**
	 * Unless a loose shot is in flight (state 0), restarts the ball loose at the inbound spot for
	 * unit, rising at 131072. Releasing an owner first sets state 2, so a held ball is always
	 * restarted.
	 */
	public final void resetToPlayer(Unit unit) {
		Vector3 start = NumberCodec.obtainPoint();

		if (this.owner != null) {
			this.owner.clearRequests();

			this.releaseOwner(this.owner, 0);
		}

		if (this.state != 0) {
			this.state = 2;

			this.ignoredUnit = null;

			this.passer = null;

			this.lastToucher = null;

			Difficulty.computeInboundSpot(unit, start);

			this.position.copyFrom(start);

			this.velocity.set(0, 131072, 0);
		}

		NumberCodec.releasePoint(start);
	}

	/**
	 * Hands the ball straight to unit, with dropBall's last flag true. The passer, ignored unit
	 * and last toucher are cleared so the new holder starts with no pass history.
	 */
	public final void giveTo(Unit unit, int time) {
		if (this.owner != null) {
			this.releaseOwner(this.owner, time);
		}

		unit.applyInput(122877, time, false);

		unit.dropBall(this, time, 0, true);

		this.ignoredUnit = null;

		this.passer = null;

		this.lastToucher = null;
	}

	/**
	 * Makes the ball loose at centre court. A jump ball starts at height 32768 rising at 425983;
	 * otherwise it rests at 7990 with no velocity.
	 */
	public final void resetCentre(boolean jumpBall) {
		if (this.owner != null) {
			this.releaseOwner(this.owner, 0);
		}

		this.state = 2;

		this.ignoredUnit = null;

		this.passer = null;

		this.lastToucher = null;

		if (jumpBall) {
			this.position.set(0, 32768, 0);

			this.velocity.set(0, 425983, 0);

			return;
		}

		this.position.set(0, 7990, 0);

		this.velocity.setZero();
	}

	public final Unit getOwner() {
		return this.owner;
	}

	public final Unit getPassReceiver() {
		return this.passReceiver;
	}

	public final Unit getLastToucher() {
		return this.lastToucher;
	}

	public final void clearLastToucher() {
		this.lastToucher = null;
	}

	/**
	 * Returns lastOwner, which gainPossession clears, so this is null once someone new holds the
	 * ball.
	 */
	public final Unit getShooter() {
		return this.lastOwner;
	}

	public final Unit getLastPasser() {
		return this.passer;
	}

	public final int getShotTime() {
		return this.shotTime;
	}

	public final int getPassStartTime() {
		return this.passStartTime;
	}

	public final void retargetChasers(int time) {
		this.sendChasers(this.velocity, this.position, time);
	}

	/**
	 * Ignored while someone already holds the ball. The owner is set before resolveCollision so that
	 * call sees the new owner. lastOwner is cleared after the focus check that needs it.
	 */
	public final void gainPossession(Unit newOwner, boolean counted, int time, int dt) {
		if (this.owner != null) {
			return;
		}

		// A change of team since the last holder resets the countdown.
		if ((this.lastOwner != null) && (this.lastOwner.getTeam() != newOwner.getTeam())) {
			Difficulty.resetCountdown();
		}

		this.owner = newOwner;

		this.lastToucher = newOwner;

		this.shotResolved = true;

		newOwner.onTurn(time, true);

		this.owner.resolveRequests(this, this.position, time, dt);

		this.possessionCounted = counted;

		this.possessionTime = time;

		if (counted) {
			Difficulty.recordPossession(newOwner, time, false);
		}

		this.passReceiver = null;

		this.lastOwner = null;

		this.owner = newOwner;

		// -1 marks a held ball. If the owner disappears without releaseOwner, update turns this
		// into a knockLoose.
		this.state = -1;
	}

	/**
	 * Does nothing unless unit is the current owner, so a stale unit passed in has no effect.
	 * Otherwise the owner is told it lost the ball, and the ball becomes loose (state 2).
	 */
	private void releaseOwner(Unit unit, int time) {
		if (this.owner != unit) {
			return;
		}

		this.owner.onTurn(time, false);

		this.owner = null;

		this.possessionCounted = false;

		this.ignoredUnit = null;

		this.state = 2;
	}

	/**
	 * A steal needs the ball to be held, a carrier kind other than 4, 6 or 8, a stealer from the
	 * other team who is allowed to touch, and a roll under the chance. For example, defense 70
	 * against handling 50 from behind gives 10+7-5+5 = 17, halved to 8 when the carrier is on the
	 * human team.
	 */
	public final boolean trySteal(Unit carrier, Unit stealer, int time, int dt) {
		if (this.owner == null) {
			return false;
		}

		switch (carrier.getState()) {
		case 4:

		case 6:

		case 8:

			return false;

		default:

			int team;

			if ((team = stealer.getTeam()) == carrier.getTeam()) {
				return false;
			}

			if (!this.teamAllowed[team]) {
				return false;
			}

			int chance = 10 + stealer.getTuning().stealing / 10 - carrier.getTuning().ballControl / 10;

			Vector3 toStealer = NumberCodec.pushPoint();

			Vector3 facing = NumberCodec.pushPoint();

			Vector3 carrierPoint = NumberCodec.pushPoint();

			Vector3 stealerPoint = NumberCodec.pushPoint();

			// Positions and heading are compared on the floor, with z stored in the y slot. A
			// negative dot means the stealer is behind the carrier's heading.
			stealerPoint.x = stealer.getPosition().x;

			stealerPoint.y = stealer.getPosition().z;

			carrierPoint.x = carrier.getPosition().x;

			carrierPoint.y = carrier.getPosition().z;

			toStealer.setDifference(stealerPoint, carrierPoint);

			facing.x = carrier.getHeading().x;

			facing.y = carrier.getHeading().z;

			int dot = NumberCodec.dot(toStealer, facing);

			NumberCodec.popPoints(4);

			// easier from behind
			if (dot < 0) {
				chance += 5;
			}

			if (chance < 0) {
				return false;
			}

			if (carrier.getTeam() == GameEngine.getSide()) {
				chance >>= 1;
			}

			// The roll must not exceed chance, and Difficulty.trySteal can still refuse
			// afterwards.
			if (NumberCodec.nextRandom(100) > chance) {
				return false;
			}

			if (!Difficulty.trySteal(carrier, stealer, time)) {
				return false;
			}

			// 75% of successful steals take the ball; the rest knock it loose away from the
			// stealer and stagger the carrier.
			if (NumberCodec.nextRandom(100) < 75) {
				this.releaseOwner(carrier, time);

				this.lastOwner = carrier;

				stealer.dropBall(this, time, dt, false);

				GameEngine.reportEvent(5, time);

				if (stealer.getTeam() == GameEngine.getSide()) {
					GameEngine.setTimeCooldown();
				}
			} else {
				// The knock runs from the stealer to the ball, scaled to 131072 with y set to
				// 32768. The carrier then goes through requestState.
				Vector3 knock = NumberCodec.obtainPoint();

				knock.setDifference(this.position, stealer.getPosition());

				knock.normalize();

				knock.scale(131072);

				knock.y = 32768;

				this.knockLoose(this.owner, stealer, knock, time, dt);

				this.sendChasers(knock, this.position, time);

				NumberCodec.releasePoint(knock);

				carrier.requestState(time);
			}

			return true;
		}
	}

	/**
	 * Proceeds only when previousOwner holds the ball, or when the ball is loose and previousOwner
	 * was its last owner. The ball enters state 3 with newVelocity, which starts step's 500 touch
	 * lockout.
	 */
	public final void knockLoose(Unit previousOwner, Unit toucher, Vector3 newVelocity, int time, int dt) {
		if ((previousOwner != this.owner) && ((previousOwner != this.lastOwner) || (this.owner != null))) {
			return;
		}

		this.lastOwner = previousOwner;

		this.lastToucher = toucher;

		this.ignoredUnit = null;

		if (previousOwner != null) {
			this.releaseOwner(previousOwner, time);
		}

		this.state = 3;

		this.deflectTime = time;

		this.velocity.copyFrom(newVelocity);

		this.sendChasers(this.velocity, this.position, time);
	}

	/**
	 * Requires a current owner, whose state is read below. With anyTeam, both teams may touch;
	 * otherwise only the receiver's team. The passer is ignored until passDuration elapses.
	 */
	public final void pass(Unit receiver, Vector3 target, int flightTime, int time, int dt, boolean anyTeam) {
		Unit previousOwner = this.owner;

		this.passReceiver = receiver;

		this.releaseOwner(this.owner, time);

		this.setTouchAllowed(anyTeam || (receiver.getTeam() == 0), anyTeam || (receiver.getTeam() == 1), null, null);

		this.ignoredUnit = previousOwner;

		this.passer = previousOwner;

		this.passStartTime = time;

		this.passDuration = (flightTime * 1000) >> 16;

		this.lastOwner = previousOwner;

		this.lastToucher = previousOwner;

		Vector3 offset = NumberCodec.pushPoint();

		Vector3 aim = NumberCodec.pushPoint();

		// target.y is taken relative to the ball's current height.
		aim.copyFrom(target);

		aim.y += this.position.y;

		offset.setDifference(aim, this.position);

		int height = offset.y;

		offset.y = 0;

		int distance = offset.length();

		// speed only matters when flightTime is 0 or less and duration comes from distance. It
		// starts at 786432, becomes 1179648 for a receiver in state 8, and is then scaled by 81920
		// from distance 655360 up.
		int speed = 786432;

		int duration = flightTime;

		if (receiver.getState() == 8) {
			speed += speed >> 1;
		}

		int arcDivisor = 131072;

		if (distance >= 655360) {
			speed = NumberCodec.mul(speed, 81920);
		}

		if (previousOwner.getState() == 8) {
			arcDivisor = 262144;
		}

		if (flightTime <= 0) {
			duration = NumberCodec.div(distance, speed);

			this.passDuration = (duration * 1000) >> 16;
		}

		// Horizontal speed is offset over duration. With arcDivisor 131072, vertical speed has the
		// same form as in shoot: height over duration plus half the gravity times duration.
		// Doubling arcDivisor for a passer in state 8 halves the gravity term and flattens the
		// throw.
		int inverseDuration = NumberCodec.reciprocal(duration);

		this.velocity.x = NumberCodec.mul(offset.x, inverseDuration);

		this.velocity.y = NumberCodec.div(NumberCodec.mul(481689, duration), arcDivisor)
				+ NumberCodec.mul(height, inverseDuration);

		this.velocity.z = NumberCodec.mul(offset.z, inverseDuration);

		this.state = 1;

		NumberCodec.popPoints(2);
	}

	/**
	 * Requires an owner. Picks the hoop at the end chosen by isFlipped, scatters the target,
	 * releases the ball at the shooter's hand position and sets a velocity that reaches the target
	 * after the computed duration.
	 */
	public final void shoot(int flightTime, int accuracy, int aimOffset, int type, int time, int reserved) {
		this.lastOwner = this.owner;

		Vector3 target = NumberCodec.obtainPoint();

		target.x = this.owner.isFlipped() ? 833867 : -833867;

		target.y = 199753;

		target.z = 0;

		// Type 12 moves the target by accuracy (sideways) and aimOffset (forward) instead of at
		// random, with signs flipped per end.
		if (type == 12) {
			int scale = NumberCodec.div(14981, 12288);

			if (!this.owner.isFlipped()) {
				accuracy = -accuracy;
			} else {
				aimOffset = -aimOffset;
			}

			int sideways = NumberCodec.mul(scale, accuracy);

			int forward = NumberCodec.mul(scale, aimOffset);

			target.x += forward;

			target.z += sideways;
		} else {
			// scatter the target by how far the shot is off perfect
			int error = 65536 - accuracy;

			int spread;

			int minimum;

			// Example: accuracy 50000 gives error 15536, which falls in the third band, so the
			// miss is 6656 plus nextRandom(8192) in a random direction. Error 0 or less uses
			// spread 1 and minimum 0.
			if (error <= 0) {
				spread = 1;

				minimum = 0;
			} else if (error <= 13107) {
				spread = 8192;

				minimum = 4352;
			} else if (error <= 32768) {
				spread = 8192;

				minimum = 6656;
			} else if (error <= 52429) {
				spread = 8192;

				minimum = 9216;
			} else {
				spread = 8192;

				minimum = 14981;
			}

			int miss = NumberCodec.nextRandom(spread) + minimum;

			int angle = NumberCodec.nextRandom(411775);

			int missX = NumberCodec.mul(NumberCodec.cos(angle), miss);

			int missZ = NumberCodec.mul(NumberCodec.sin(angle), miss);

			target.x += missX;

			target.z += missZ;
		}

		Difficulty.recordShot(this.owner, type, time);

		Unit shooter = this.owner;

		this.shotTime = time;

		this.shotType = type;

		this.releaseOwner(shooter, time);

		Vector3 shooterPosition = shooter.getPosition();

		this.position.set(shooterPosition.x, shooter.getHeight() + RELEASE_HEIGHT, shooterPosition.z);

		switch (shooter.getHeadingRow()) {
		case 0:

			this.position.x -= SIDE_OFFSET;

			break;

		case 1:

			this.position.x += SIDE_OFFSET;

			break;

		default:

			if (shooter.getHeading().x > 0) {
				this.position.x += FACING_OFFSET;

				break;
			}

			this.position.x -= FACING_OFFSET;

			break;
		}

		// The shooter cannot take its own shot, and the shot is open for step's basket and miss
		// checks.
		this.ignoredUnit = shooter;

		this.lastToucher = shooter;

		this.shotResolved = false;

		this.hitRim = false;

		this.nearRim = false;

		Vector3 offset = NumberCodec.obtainPoint();

		offset.setDifference(target, this.position);

		// distance is floored at 196608 and is used only when flightTime is given.
		int distance = Math.max(offset.length(), 196608);

		int duration;

		if (flightTime == 0) {
			int flatDistance = NumberCodec.sqrt(NumberCodec.mul(offset.x, offset.x)
					+ NumberCodec.mul(offset.z, offset.z));

			int apexFar;

			int apexNear;

			int rangeStart;

			int rangeEnd;

			// apex is blended from apexNear to apexFar across the distance band. Example:
			// flatDistance 150000 lies in 99877..199754, blend is about half of 65536, and apex
			// comes out near 289650, midway between 259679 and 319628.
			if (flatDistance < 99877) {
				apexFar = 259679;

				apexNear = 259679;

				rangeStart = 0;

				rangeEnd = 99877;
			} else if (flatDistance < 199754) {
				apexNear = 259679;

				apexFar = 319628;

				rangeStart = 99877;

				rangeEnd = 199754;
			} else if (flatDistance < 296681) {
				apexNear = 399506 - 19977;

				apexFar = 319628;

				rangeStart = 199754;

				rangeEnd = 296681;
			} else if (flatDistance < 499384) {
				apexFar = 465042 - 39954;

				apexNear = 379529;

				rangeStart = 296681;

				rangeEnd = 499384;
			} else {
				apexFar = 519351;

				apexNear = 425088;

				rangeStart = 499384;

				rangeEnd = 1772709;
			}

			int blend = NumberCodec.div(flatDistance - rangeStart, rangeEnd - rangeStart);

			int apex = NumberCodec.mul(apexFar, blend) + NumberCodec.mul(apexNear, 65536 - blend);

			if (shooter.getMode() == 41) {
				apex = NumberCodec.mul(apex, 81920);
			}

			// time to rise to the apex plus time to fall to the target
			duration = NumberCodec.mul(
					NumberCodec.sqrt(NumberCodec.mul(apex - this.position.y, 963378)), 8916)
					+ NumberCodec.sqrt(NumberCodec.mul(-(target.y - apex), 4458));
		} else {
			duration = NumberCodec.div(distance, flightTime);
		}

		int durationSquared = NumberCodec.mul(duration, duration);

		int inverseDuration = NumberCodec.reciprocal(duration);

		boolean bankShot = false;

		// A bank is possible only from the side zone: |offset.z| under 299630 and |offset.x| from
		// 39951 up to 239705. Type 0 banks when nextRandom(4) returns 0, and type 9 whenever it
		// does not.
		int lateral = Math.abs(offset.x) - 39951;

		if ((Math.abs(offset.z) < 299630) && (Math.abs(offset.x) < 793916) && (lateral >= 0) && (lateral < 199754)) {
			if (type == 0) {
				if (NumberCodec.nextRandom(4) == 0) {
					bankShot = true;
				}
			} else if ((type == 9) && (NumberCodec.nextRandom(4) != 0)) {
				bankShot = true;
			}
		}

		// A bank aims past the hoop along x, away from centre, toward the frame behind it.
		if (bankShot) {
			int extra = 17084 + NumberCodec.div(17084, 32768);

			if (target.x > 0) {
				offset.x += extra;
			} else {
				offset.x -= extra;
			}
		}

		// vy is offset.y over duration plus 240844 times duration. 240844 is half of the 481689
		// that step takes off, so the ball is at target height when the duration ends.
		this.velocity.x = NumberCodec.mul(offset.x, inverseDuration);

		this.velocity.y = NumberCodec.mul(offset.y + NumberCodec.mul(240844, durationSquared),
				inverseDuration);

		this.velocity.z = NumberCodec.mul(offset.z, inverseDuration);

		this.state = 0;

		NumberCodec.releasePoint(offset);

		NumberCodec.releasePoint(target);
	}

	/**
	 * Places the ball just under the hoop, falling, and scores it at once as shot type 7; state
	 * ends at 2 with the shot resolved.
	 */
	public final void shootBall(int time, int dt) {
		Unit shooter = this.owner;

		Difficulty.recordPlay(shooter);

		this.shotTime = time;

		this.shotType = 7;

		this.releaseOwner(shooter, time);

		this.ignoredUnit = shooter;

		this.shotResolved = false;

		this.hitRim = false;

		this.nearRim = true;

		Vector3 hoop = NumberCodec.obtainPoint();

		hoop.x = shooter.isFlipped() ? 833867 : -833867;

		hoop.y = 199753;

		hoop.z = 0;

		this.position.copyFrom(hoop);

		this.position.y -= 7990;

		// shotResolved goes back to true before any step, so step never scores this shot a second
		// time, and the ball simply drops from under the rim.
		this.velocity.set(0, -131072, 0);

		this.state = 0;

		Difficulty.recordBasket(shooter, 7, time);

		this.shotResolved = true;

		this.state = 2;

		NumberCodec.releasePoint(hoop);
	}

	/**
	 * Requires an owner. Puts the ball 7990 above that end's rim, moving up at 262144 and toward
	 * centre court at 131072, leaves it loose and resets the countdown.
	 */
	public final void bounceOffRim(int time, int dt) {
		Unit shooter = this.owner;

		this.lastOwner = this.owner;

		this.releaseOwner(shooter, time);

		this.ignoredUnit = shooter;

		Vector3 hoop = NumberCodec.obtainPoint();

		hoop.x = shooter.isFlipped() ? 833867 : -833867;

		hoop.y = 199753;

		hoop.z = 0;

		this.position.copyFrom(hoop);

		this.position.y += 7990;

		this.velocity.set(shooter.isFlipped() ? -131072 : 131072, 262144, 0);

		this.state = 2;

		this.sendChasers(this.velocity, this.position, time);

		Difficulty.resetCountdown();

		NumberCodec.releasePoint(hoop);
	}

	/**
	 * Ranks all ten units by squared distance to the predicted landing point and sends the nearest
	 * eligible unit of each team. Needs both squads set with five units each.
	 */
	public final void sendChasers(Vector3 ballVelocity, Vector3 ballPosition, int time) {
		Vector3 difference = NumberCodec.pushPoint();

		Vector3 landing = NumberCodec.pushPoint();

		// predict where the ball comes down
		int discriminant;

		// Solves the fall to height 0: the discriminant is vy² plus 2·481689·y. Multiplying by
		// -8916 divides by gravity, and the later root is the landing time. With no real root, the
		// point below the ball is used.
		if ((discriminant = NumberCodec.mul(ballVelocity.y, ballVelocity.y)
				+ NumberCodec.mul(481689, ballPosition.y << 1)) >= 0) {
			int root = NumberCodec.sqrt(discriminant);

			int first = NumberCodec.mul(-ballVelocity.y + root, -8916);

			int second = NumberCodec.mul(-ballVelocity.y - root, -8916);

			int landingTime = (first > second) ? first : second;

			landing.x = ballPosition.x + NumberCodec.mul(landingTime, ballVelocity.x);

			landing.z = ballPosition.z + NumberCodec.mul(landingTime, ballVelocity.z);

			landing.y = 0;
		} else {
			landing.copyFrom(ballPosition);

			landing.y = 0;
		}

		int[] distances = new int[10];

		Unit[] units = new Unit[10];

		for (int i = 0; i < 10; i++) {
			Unit unit;

			if (i < 5) {
				unit = this.squads[0].getUnit(i);
			} else {
				unit = this.squads[1].getUnit(i - 5);
			}

			difference.setDifference(unit.getPosition(), landing);

			distances[i] = difference.lengthSquared();

			units[i] = unit;
		}

		// Exchange sort, ascending by distance, that moves each unit along with its distance.
		for (int i = 0; i < 9; i++) {
			for (int j = i + 1; j < 10; j++) {
				if (distances[i] > distances[j]) {
					int distance = distances[i];

					Unit unit = units[i];

					distances[i] = distances[j];

					units[i] = units[j];

					distances[j] = distance;

					units[j] = unit;
				}
			}
		}

		// send the nearest free unit of each team towards the landing point
		boolean homeSent = false;

		boolean awaySent = false;

		for (int i = 0; i < 10; i++) {
			Unit unit = units[i];

			int team = unit.getTeam();

			int kind = unit.getState();

			// The selected unit and units in state 18 are passed over, and the loop stops once
			// both teams have sent one unit.
			if ((unit != GameEngine.getSelected()) && (kind != 18) && (!homeSent || (team != 0))
					&& (!awaySent || (team != 1))) {
				unit.chaseLanding(landing, time);

				if (team == 0) {
					homeSent = true;
				} else {
					awaySent = true;
				}

				if (homeSent && awaySent) {
					break;
				}
			}
		}

		NumberCodec.popPoints(2);
	}

	/**
	 * True when the ball is beyond ±938842 in x or ±499384 in z and not moving back in. A ball
	 * standing still past the line also counts.
	 */
	public final boolean isLeavingCourt() {
		if (((this.velocity.x <= 0) && (this.position.x < -938842))
				|| ((this.velocity.x >= 0) && (this.position.x > 938842))
				|| ((this.velocity.z <= 0) && (this.position.z < -499384))
				|| ((this.velocity.z >= 0) && (this.position.z > 499384))) {
			return true;
		}

		return false;
	}

	public final void block(Unit blocker, Vector3 direction, int time) {
		// The goaltending check runs first, while lastToucher still names the previous toucher.
		// The ball then moves along direction scaled by 56756 with y forced to -32768, the whole
		// vector is scaled by 262144, and a type 4 miss is recorded.
		Difficulty.checkGoaltending(blocker, this.lastToucher, time);

		if (this.owner != null) {
			this.releaseOwner(this.owner, time);
		}

		Vector3 newVelocity = NumberCodec.obtainPoint();

		this.ignoredUnit = null;

		this.state = 2;

		this.shotResolved = true;

		newVelocity.copyFrom(direction);

		newVelocity.scale(56756);

		newVelocity.y = -32768;

		newVelocity.scale(262144);

		this.velocity.copyFrom(newVelocity);

		NumberCodec.releasePoint(newVelocity);

		this.lastToucher = blocker;

		this.state = 2;

		this.sendChasers(this.velocity, this.position, time);

		Difficulty.recordMiss(4, true, time);
	}

	/**
	 * Reads the fields in exactly the order writeState writes them, and the two header ints are
	 * read and discarded without a check. frameOrigin, the frame parts and squads are not stored
	 * and come from setTeams.
	 */
	public final void readState(DataInputStream stream) throws IOException {
		stream.readInt();

		stream.readInt();

		this.owner = GameEngine.readPlayer(stream);

		this.ignoredUnit = GameEngine.readPlayer(stream);

		this.exclusiveUnits[0] = GameEngine.readPlayer(stream);

		this.exclusiveUnits[1] = GameEngine.readPlayer(stream);

		this.savedExclusiveUnits[0] = GameEngine.readPlayer(stream);

		this.savedExclusiveUnits[1] = GameEngine.readPlayer(stream);

		this.lastToucher = GameEngine.readPlayer(stream);

		this.passer = GameEngine.readPlayer(stream);

		this.lastOwner = GameEngine.readPlayer(stream);

		this.passReceiver = GameEngine.readPlayer(stream);

		this.position.readFrom(stream);

		this.velocity.readFrom(stream);

		this.state = stream.readInt();

		this.passStartTime = stream.readInt();

		this.passDuration = stream.readInt();

		this.shotTime = stream.readInt();

		this.possessionTime = stream.readInt();

		this.deflectTime = stream.readInt();

		this.shotType = stream.readInt();

		this.exclusiveTimer = stream.readInt();

		this.teamAllowed[0] = stream.readBoolean();

		this.teamAllowed[1] = stream.readBoolean();

		this.savedTeamAllowed[0] = stream.readBoolean();

		this.savedTeamAllowed[1] = stream.readBoolean();

		this.possessionCounted = stream.readBoolean();

		this.shotResolved = stream.readBoolean();

		this.hitRim = stream.readBoolean();

		this.nearRim = stream.readBoolean();
	}

	/**
	 * Writes two header ints, then every changing field. A field added here must be read at the
	 * same position in readState.
	 */
	final void writeState(DataOutputStream stream) throws IOException {
		stream.writeInt(-290844108);

		stream.writeInt(12);

		GameEngine.writePlayer(this.owner, stream);

		GameEngine.writePlayer(this.ignoredUnit, stream);

		GameEngine.writePlayer(this.exclusiveUnits[0], stream);

		GameEngine.writePlayer(this.exclusiveUnits[1], stream);

		GameEngine.writePlayer(this.savedExclusiveUnits[0], stream);

		GameEngine.writePlayer(this.savedExclusiveUnits[1], stream);

		GameEngine.writePlayer(this.lastToucher, stream);

		GameEngine.writePlayer(this.passer, stream);

		GameEngine.writePlayer(this.lastOwner, stream);

		GameEngine.writePlayer(this.passReceiver, stream);

		this.position.writeTo(stream);

		this.velocity.writeTo(stream);

		stream.writeInt(this.state);

		stream.writeInt(this.passStartTime);

		stream.writeInt(this.passDuration);

		stream.writeInt(this.shotTime);

		stream.writeInt(this.possessionTime);

		stream.writeInt(this.deflectTime);

		stream.writeInt(this.shotType);

		stream.writeInt(this.exclusiveTimer);

		stream.writeBoolean(this.teamAllowed[0]);

		stream.writeBoolean(this.teamAllowed[1]);

		stream.writeBoolean(this.savedTeamAllowed[0]);

		stream.writeBoolean(this.savedTeamAllowed[1]);

		stream.writeBoolean(this.possessionCounted);

		stream.writeBoolean(this.shotResolved);

		stream.writeBoolean(this.hitRim);

		stream.writeBoolean(this.nearRim);
	}

	public final int getShotType() {
		return this.shotType;
	}

	public final Vector3 getPosition() {
		return this.position;
	}

	public final int getState() {
		return this.state;
	}

	/**
	 * Time since possessionTime, which gainPossession and setPossessionTime set.
	 */
	public final int timeSince(int time) {
		return time - this.possessionTime;
	}

	public final boolean isPossessionCounted() {
		return this.possessionCounted;
	}
}
