/*
 * Shows a startup sequence on a full-screen canvas and then hands the display to the next screen.
 * The constructor loads images, optionally prepares a sound clip, makes the canvas current and
 * starts a worker thread whose run method steps through three phases: a splash with the game logo
 * and star rating, a sound on/off prompt that waits for a key or tap, and a logo animation. Static
 * flags carry the phase and pause state between the event thread, which sets them in keyPressed
 * and hideNotify, and the worker, which repaints synchronously and reads them in paint. When the
 * animation ends, the finally block shows the next displayable and drops the images and the
 * player.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class LogoCanvas extends Canvas implements Runnable {
	private int screenWidth;
	private int screenHeight;
	private MIDlet midlet;
	private javax.microedition.lcdui.Displayable nextDisplayable;
	private static boolean soundEnabled = false;
	private static boolean animating = true;
	private static boolean splashPhase = true;
	private static boolean askingSound = false;
	public static boolean active = true;
	private boolean wide;
	private int starRating;
	private int soundType = 2;
	private Player player;
	private Image background;
	private Image logoSmall;
	private Image[] logos;
	private Image gameLogo;
	private Image soundAskImage;
	private Image starImage;
	private Image logo51;
	private Image logo52;
	private static Image moreGameImage;
	private int starsX;
	private int logoY;
	private int starGap;
	private int laneOffsetY;
	private int overlayOffsetY;
	private static boolean paused;
	private volatile Thread thread;
	private long lastFrameTime = 0;
	/**
	 * Delay in milliseconds for most animation rows, and the minimum gap run keeps between wide
	 * frames.
	 */
	private static int PERIOD = 40;
	/**
	 * Current row of sequence, or logo index on narrow screens; advanced by run and read by paint.
	 */
	private static int index = 0;
	/**
	 * Horizontal centres of the three animation columns; loadImages overwrites them for some
	 * screen sizes.
	 */
	private int[] lanes = { 35, 88, 140 };
	private int[] offsets = { 16, 14, 5, 1, -3, -2, 2 };
	/**
	 * Marker values, not offsets: in a column whose image index is 5, the paired value chooses an
	 * overlay frame instead of a y offset.
	 */
	private int[] keys = { 18, 15, -2, 0 };
	/**
	 * Each row is one frame: three pairs of (index into logos, or -1 for nothing; y offset or
	 * marker), one per column, then the delay in ms at index 6. Index 3 is always drawn in the
	 * first column and 4 in the third. The first row holds 500 ms, the last 1000 ms, the rest
	 * PERIOD.
	 */
	private int[][] sequence = {
			{ 2, offsets[6], 0, offsets[6], 1, offsets[6], 500 },
			{ 2, offsets[2], 0, offsets[2], 1, offsets[2], PERIOD },
			{ 2, offsets[1], 0, offsets[1], 1, offsets[1], PERIOD },
			{ 2, offsets[0], 0, offsets[0], 1, offsets[0], PERIOD, 2 },
			{ -1, keys[0], -1, keys[0], -1, keys[0], PERIOD },
			{ -1, keys[0], 5, keys[0], -1, keys[0], PERIOD }, // 6
			{ -1, keys[0], 5, keys[1], -1, keys[0], PERIOD }, // 7
			{ -1, keys[0], 5, keys[2], -1, keys[0], PERIOD }, // 8
			{ -1, keys[0], 5, keys[3], -1, keys[0], PERIOD }, // 9
			{ -1, keys[0], 5, keys[0], -1, keys[0], PERIOD }, // 10
			{ -1, keys[0], 5, keys[1], 5, keys[0], PERIOD, 1 }, // 11
			{ -1, keys[0], 5, keys[2], 5, keys[1], PERIOD }, // 12
			{ 5, keys[0], 5, keys[3], 5, keys[2], PERIOD }, // 13
			{ 5, keys[1], 5, keys[0], 5, keys[3], PERIOD }, // 14
			{ 5, keys[2], 5, keys[1], 5, keys[0], PERIOD }, // 15
			{ 5, keys[3], 5, keys[2], 5, keys[1], PERIOD }, // 16
			{ 5, keys[0], 5, keys[3], 5, keys[2], PERIOD }, // 17
			{ 5, keys[1], 5, keys[0], 5, keys[3], PERIOD }, // 18
			{ 5, keys[2], 2, offsets[0], 5, keys[0], PERIOD }, // 19
			{ 5, keys[3], 2, offsets[1], 5, keys[1], PERIOD }, // 20
			{ 5, keys[0], 2, offsets[2], 5, keys[2], PERIOD }, // 21
			{ 5, keys[1], 2, offsets[3], 5, keys[3], PERIOD }, // 22
			{ 5, keys[2], 2, offsets[4], 5, keys[0], PERIOD }, // 23
			{ 5, keys[3], 2, offsets[5], 5, keys[1], PERIOD }, // 24
			{ 3, offsets[0], 2, offsets[6], 5, keys[2], PERIOD }, // 25
			{ 3, offsets[1], 2, offsets[6], 5, keys[3], PERIOD }, // 26
			{ 3, offsets[2], 2, offsets[6], 5, keys[0], PERIOD }, // 27
			{ 3, offsets[3], 2, offsets[6], 5, keys[1], PERIOD }, // 28
			{ 3, offsets[4], 2, offsets[6], 5, keys[2], PERIOD }, // 29
			{ 3, offsets[5], 2, offsets[6], 5, keys[3], PERIOD }, // 30
			{ 4, offsets[0], 2, offsets[6], 3, offsets[6], PERIOD }, // 31
			{ 4, offsets[1], 2, offsets[6], 3, offsets[6], PERIOD }, // 32
			{ 4, offsets[2], 2, offsets[6], 3, offsets[6], PERIOD }, // 33
			{ 4, offsets[6], 2, offsets[6], 3, offsets[6], 1000 } // 34
	};

	public LogoCanvas(MIDlet midlet,
			javax.microedition.lcdui.Displayable next,
			int trackId,
			int screenType,
			boolean askSound) {
		String token;
		active = true;
		setFullScreenMode(true);
		this.midlet = midlet;
		nextDisplayable = next;
		askingSound = askSound;
		token = midlet.getAppProperty("gplus-star");
		// A missing gplus-star property gives 0, which centres the logo and draws no stars.
		starRating = token != null ? Integer.parseInt(token.trim()) : 0;
		token = midlet.getAppProperty("gplus-sound");
		soundType = token != null ? Integer.parseInt(token.trim()) : soundType;
		screenWidth = 240;
		screenHeight = 320;
		// With the fixed 320-pixel height this is true, so the wide layout with six logos is used.
		wide = screenHeight > 200;
		loadImages();
		// The clip is prepared only when the prompt will be shown; soundType 0, 1 or 2 picks the
		// MIDI, WAV or MP3 resource. A failure here is swallowed and can leave player null, which
		// run checks before starting it.
		if (askingSound && wide) {
			try {
				switch (soundType) {
				case 0:
					player = Manager.createPlayer(
							midlet.getClass().getResourceAsStream("/bin/gplus/sound1.mid"),
							"audio/midi");
					break;
				case 1:
					player = Manager.createPlayer(
							midlet.getClass().getResourceAsStream("/bin/gplus/sound1.wav"),
							"audio/x-wav");
					break;
				case 2:
					player = Manager.createPlayer(
							midlet.getClass().getResourceAsStream("/bin/gplus/sound1.mp3"),
							"audio/mpeg");
					break;
				}
				player.realize();
				player.prefetch();
			} catch (Exception ignore) {
			}
		}
		Display.getDisplay(this.midlet).setCurrent(this);
		thread = new Thread(this);
		thread.start();
	}

	protected final void pointerReleased(int pointerX, int pointerY) {
		if (paused) {
			keyPressed(-5);
		} else if (askingSound) {
			// A tap in the bottom-left 23 by 33 pixel corner acts as the left soft key (-6, sound
			// on), one in the bottom-right corner as the right soft key (-7, sound off).
			if (pointerX < 23 && pointerY > screenHeight - 33) {
				keyPressed(-6);
			} else if (pointerX > screenWidth - 23 && pointerY > screenHeight - 33) {
				keyPressed(-7);
			}
		}
	}

	public final void hideNotify() {
		// showNotify does not clear this, so after being hidden the sequence stays paused until a
		// select key or a tap.
		paused = true;
	}

	public final void showNotify() {
	}

	public final void keyPressed(int key) {
		if (paused) {
			if (key == -5 || key == -103 || key == 103 || key == KEY_NUM5) {
				paused = false;
			}
		} else if (askingSound) {
			if (key == -6 || key == -21 || key == 21) {
				// On a wide screen choosing sound on sets soundEnabled, which makes run start the
				// clip at the first animation frame; clearing askingSound ends run's prompt loop.
				soundEnabled = wide;
				animating = true;
				askingSound = false;
				GameState.soundOn = true;
			} else if (key == -7 || key == -22 || key == 22) {
				soundEnabled = !wide;
				animating = true;
				askingSound = false;
				GameState.soundOn = false;
			}
		}
	}

	public final void paint(Graphics g) {
		int x;
		int y;
		if (paused) {
			x = screenWidth;
			y = screenHeight;
			g.setColor(0x000000); // black background
			g.fillRect(0, 0, x, y);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(0xFFFFFF); // white text
			g.drawString("\u6309\u4e2d\u95f4\u952e\u7ee7\u7eed", x >> 1, y >> 1, Graphics.HCENTER | Graphics.TOP);
		} else if (!splashPhase && !askingSound) {
			if (animating) {
				g.setColor(0x000000); // black background
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (wide) {
					x = 0;
					y = 0;
					if (wide) {
						g.drawImage(background, x, y, 0);
						for (int lane = 0; lane < 3; lane++) {
							// lane << 1 is the column's image-index slot in the row and (lane <<
							// 1) + 1 its y offset or marker.
							if (sequence[index][lane << 1] != -1) {
								int xPos = lanes[lane];
								if (sequence[index][lane << 1] == 3) {
									xPos = lanes[0];
								} else if (sequence[index][lane << 1] == 4) {
									xPos = lanes[2];
								}
								if (sequence[index][lane << 1] == 5) {
									// Per-column x nudges for the two overlay frames: the second
									// and third columns shift one pixel left.
									int[] extraPos = { 0, -1, -1 };
									// keys[0] draws logo51, keys[1] draws logos[5] centred,
									// keys[2] draws logo52, and keys[3] matches no branch, giving
									// a blank frame in the cycle.
									if (sequence[index][(lane << 1) + 1] == keys[0]) {
										g.drawImage(logo51, xPos + extraPos[lane],
												73 + overlayOffsetY, Graphics.TOP | Graphics.HCENTER);
									} else if (sequence[index][(lane << 1) + 1] == keys[1]) {
										g.drawImage(logos[sequence[index][lane << 1]],
												xPos, 100 + laneOffsetY, Graphics.VCENTER | Graphics.HCENTER);
									} else if (sequence[index][(lane << 1) + 1] == keys[2]) {
										g.drawImage(logo52, xPos + extraPos[lane],
												72 + overlayOffsetY, Graphics.TOP | Graphics.HCENTER);
									}
								} else {
									g.drawImage(logos[sequence[index][lane << 1]],
											xPos, sequence[index][(lane << 1) + 1] + 100 + laneOffsetY,
											Graphics.VCENTER | Graphics.HCENTER);
								}
							}
						}
					}
				} else {
					// The shift binds after the subtraction, so this centres: a 100-pixel-wide
					// logo on the 240-pixel screen lands at x = 70.
					g.drawImage(logos[index],
							screenWidth - logos[index].getWidth() >> 1,
							screenHeight - logos[index].getHeight() >> 1,
							Graphics.TOP | Graphics.LEFT);
				}
			} else {
				g.setColor(0x000000); // black background
				g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			}
		} else {
			g.setColor(0x000000); // black background
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Centres the game logo within the top half: a 60-pixel-tall logo gets y = (160 - 60)
			// >> 1 = 50.
			g.drawImage(gameLogo,
				screenWidth - gameLogo.getWidth() >> 1,
				(screenHeight / 2) - gameLogo.getHeight() >> 1,
				Graphics.TOP | Graphics.LEFT);
			if (starRating == 0) {
				g.drawImage(wide ? logos[2] : logoSmall,
					screenWidth >> 1, logoY, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawImage(wide ? logos[2] : logoSmall,
					starsX, logoY, Graphics.TOP | Graphics.LEFT);
				y = logoY + (((wide ? logos[2].getHeight() : logoSmall.getHeight())
						- starImage.getHeight()) >> 1);
				// Star i sits at starsX + logo width + starGap + i * (starGap + half the star
				// width), and stars from starRating upward show the empty half, so a rating of 3
				// gives three filled and two empty.
				for (int i = 0; i < 5; i++) {
					x = starsX + (wide ? logos[2].getWidth() : logoSmall.getWidth())
						+ starGap + i * (starGap + (starImage.getWidth() >> 1));
					// the star image holds a filled and an empty half side by side
					int offset = i >= starRating ? starImage.getWidth() >> 1 : 0;
					// The clip limits drawing to one half-width cell and is restored to the full
					// screen before the next star.
					g.setClip(x, y, starImage.getWidth() >> 1, starImage.getHeight());
					g.drawImage(starImage, x - offset, y,
							Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}
			// During the splash the prompt image is left off; this branch is reached afterwards
			// only while the prompt is up.
			if (!splashPhase) {
				g.drawImage(soundAskImage, 0, screenHeight - soundAskImage.getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private synchronized void stopThread() {
		if (thread != null) {
			thread = null;
		}
	}

	public final void run() {
		if (paused) {
			return;
		}
		try {
			int splashCount = 0;
			// While paused the splash repaints the pause screen every 200 ms without counting;
			// unpaused it shows three 500 ms frames, about 1.5 s, before splashPhase turns false.
			while (splashPhase) {
				if (paused) {
					refresh(-1);
					Thread.sleep(200L);
				}
				if (!paused) {
					refresh(-1);
					Thread.sleep(500L);
					splashCount++;
					splashPhase = splashCount < 3;
				}
			}
			// Spins until keyPressed clears askingSound; when no prompt was requested the loop is
			// skipped.
			while (askingSound) {
				if (paused) {
					refresh(-1);
					Thread.sleep(200L);
				}
				if (!paused) {
					refresh(-1);
					Thread.sleep(200L);
				}
			}
			while (animating) {
				if (!paused) {
					if (wide) {
						// The clip starts once, at the first frame, at full volume when a
						// VolumeControl is offered.
						if (index == 0 && soundEnabled && wide) {
							try {
								if (player != null) {
									VolumeControl vc = (VolumeControl) ((Controllable) player)
											.getControl("VolumeControl");
									if (vc != null) {
										vc.setLevel(100);
									}
									player.start();
									Thread.yield();
								}
							} catch (Exception ignore) {
							}
						}
						refresh(-1);
						// Sleeps for the row's own delay, then pads so that at least PERIOD ms
						// separate successive frame stamps.
						Thread.sleep(sequence[index][6]);
						index++;
						if (lastFrameTime != 0) {
							long elapsed = System.currentTimeMillis() - lastFrameTime;
							if (elapsed < PERIOD) {
								Thread.sleep(PERIOD - elapsed);
							}
						}
						lastFrameTime = System.currentTimeMillis();
						if (index >= sequence.length) {
							animating = false;
						}
					} else {
						// Narrow screens show each of the three logos for one second instead of
						// using the sequence table.
						refresh(-1);
						Thread.sleep(1000L);
						index++;
						if (index >= logos.length) {
							animating = false;
						}
					}
				}
			}
		} catch (Exception ignore) {
		} finally {
			// Runs on any exit from the try, including an exception; when a next displayable was
			// given it is made current, and the images and player are released since the canvas is
			// no longer shown.
			stopThread();
			active = false;
			if (nextDisplayable != null) {
				active = false;
				Display.getDisplay(midlet).setCurrent(nextDisplayable);
				GameState.showingLogo = false;
				gameLogo = null;
				soundAskImage = null;
				starImage = null;
				background = null;
				for (int i = 0; i < logos.length; i++) {
					logos[i] = null;
				}
				logos = null;
				logo51 = null;
				logo52 = null;
				logoSmall = null;
				if (player != null) {
					try {
						player.stop();
						player.close();
						player = null;
					} catch (Exception ignore) {
					}
				}
			}
		}
	}

	private void loadImages() {
		// An exception stops loading at that point and is ignored, leaving the later images and
		// positions unset.
		try {
			starImage = Image.createImage("/bin/gplus/star.png");
			gameLogo = Image.createImage("/bin/gplus/gameLogo.png");
			if (askingSound) {
				soundAskImage = Image.createImage("/bin/gplus/soundAsk.png");
			}
			// Resources are named logo0.png upward; wide screens load six, the one at index 5
			// being the column image drawn with overlay markers.
			logos = new Image[wide ? 6 : 3];
			for (int i = 0; i < logos.length; i++) {
				logos[i] = Image.createImage(
						new StringBuffer().append("/bin/gplus/logo").append(i).append(".png")
								.toString());
			}
			if (wide) {
				background = Image.createImage("/bin/gplus/bg.png");
				logo51 = Image.createImage("/bin/gplus/logo51.png");
				logo52 = Image.createImage("/bin/gplus/logo52.png");
				// Column positions and vertical offsets per screen height; at 320 the columns sit
				// at 49, 120 and 190, the animation 58 pixels lower and the overlays 38 lower.
				switch (screenHeight) {
				case 208:
					if (screenWidth == 208) {
						lanes[0] = 46;
						lanes[1] = 102;
						lanes[2] = 165;
					}
					break;
				case 240:
					lanes[0] = 60;
					lanes[1] = 161;
					lanes[2] = 251;
					laneOffsetY = 20;
					overlayOffsetY = 0;
					break;
				case 320:
					lanes[0] = 49;
					lanes[1] = 120;
					lanes[2] = 190;
					laneOffsetY = 58;
					overlayOffsetY = 38;
					break;
				}
			} else {
				logoSmall = Image.createImage("/bin/gplus/logoo.png");
			}
			starGap = 2;
			// Centres logo and five half-width stars as one row: with starGap 2, a 20-pixel star
			// image and a 100-pixel logo, (240 - 5 * 12 - 100 - 2) >> 1 gives 39. The width comes
			// from logos[2] even on narrow screens.
			starsX = screenWidth - (5 * (starGap + (starImage.getWidth() / 2)))
					- logos[2].getWidth() - starGap >> 1;
			logoY = screenHeight >> 1;
		} catch (Exception ignore) {
		}
	}

	private void refresh(int y) {
		repaint(0, 0, screenWidth, screenHeight);
		// serviceRepaints blocks until paint has run, so each frame is drawn before run sleeps.
		serviceRepaints();
	}

	public static void drawMoreGame(Graphics g, int x, int y) {
		g.setColor(0x000000); // clear to black
		g.fillRect(0, 0, 240, 320);
		// The image is loaded on first use and kept in a static field for later calls.
		if (moreGameImage == null) {
			try {
				moreGameImage = Image.createImage("/bin/gplus/moreGame.png");
			} catch (Exception ignore) {
			}
		}
		g.drawImage(moreGameImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
	}
}
