/*
 * Runs a Swing minesweeper window as view and controller for a MineField model. The constructor
 * loads icons and the counter font, sets the beginner level, builds the menus and top bar, starts
 * a Timer thread and then calls newGame, which resets the model and rebuilds one FieldPresenter
 * per Field. Mouse clicks on a presenter go to mineField.touchField, and every presenter, the
 * score line and the mine counter are refreshed afterwards; a lost or won state leads to stopGame.
 * The Timer thread counts seconds only while the static gameRunning flag is set, and startTimer
 * and pauseTimer set or clear that flag and interrupt the thread. The tick itself is posted back
 * to the event dispatch thread.
 */
package evvelor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single frame serves as the Observer of the model, the ActionListener for the new button and
 * every menu item, and the MouseListener for each field presenter.
 */
public class EvveLor extends JFrame implements Observer, ActionListener, MouseListener
{
	/** logger */
	private static final Logger LOG = LoggerFactory.getLogger(new Exception().fillInStackTrace().getStackTrace()[0].getClassName());

	/** the mine field */
	private final MineField mineField;
	/** size of mine field */
	private int mineFieldSize;
	/** panel showing mine field */
	private JPanel mineFieldPanel;
	/** dialog for custom mine field size */
	private CustomMineFieldDialog customDialog;
	/** timer for game */
	private final Timer timer;

	public static void main(String[] args)
	{
		// Look-and-feel setup, model creation and frame construction all run on the event dispatch
		// thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					// here we set our L&F
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e)
				{
				}

				// create model
				MineField mineField = new MineField();

				// instantiate and run app
				new EvveLor(mineField);
			}
		});
	}

	/** time the game is running in seconds */
	private int currTime = 0;
	/** true if timer is active */
	private static volatile boolean gameRunning = false;
	/** if true start new game from seed */
	private static boolean customSeed = false;

	/** when the game is lost the icon showed in the new button */
	private final ImageIcon iconRant;
	/** in invulnerability mode the icon showed in the new button */
	private final ImageIcon iconTwisted;
	/** when a mouse click is in progress the icon showed in the new button */
	private final ImageIcon iconEek;
	/** this icon is showed in the new button normally */
	private final ImageIcon iconWink;
	/**
	 * Must be final (or effectively final) because the constructor names it directly as a
	 * try-with-resources resource.
	 */
	private final InputStream fontStream;
	/** font rendering in number labels */
	private Font font;

	/**
	 * These texts are read from Messages when the class initializes. They feed the window title,
	 * dialog titles and the about text.
	 */
	public static final String _TITLE = Messages.getString("EvveLor.title");
	public static final String _AUTHOR = Messages.getString("EvveLor.author");
	public static final String _YEAR = Messages.getString("EvveLor.year");
	public static final String _VERSION = Messages.getString("EvveLor.version");
	public static final String _STATUS = Messages.getString("EvveLor.status");
	public static final String _LICENSE = Messages.getString("EvveLor.license");
	public static final String _HOME = Messages.getString("EvveLor.home");
	/**
	 * A DecimalFormat pattern, used only to render MineField.SEED_MAX inside the seed prompt and
	 * the out-of-range error.
	 */
	private static final String SEED_PATTERN = Messages.getString("EvveLor.seed_pattern");

	/**
	 * Built once in the constructor, since it depends only on the static texts and the package
	 * version.
	 */
	private final String helpAboutMessage;

	/** small field view size */
	private static final int MINE_FIELD_SIZE_SMALL = 14;
	/** normal field view size */
	private static final int MINE_FIELD_SIZE_NORMAL = 18;
	/** large field view size */
	private static final int MINE_FIELD_SIZE_LARGE = 30;

	// mine field
	private final BorderLayout borderLayout = new BorderLayout();
	private final JPanel topPanel = new JPanel();
	private final JLabel minesLabel = new JLabel();
	private final JButton newButton = new JButton();
	private final JLabel timeLabel = new JLabel();
	private final JLabel statusLabel = new JLabel();
	/**
	 * Bound to topPanel at field creation and installed in initGui. It lays out the mines label,
	 * glue, button, glue and time label from left to right, and the two glues share the spare
	 * width so the button stays between the counters.
	 */
	private final BoxLayout boxLayout = new BoxLayout(topPanel, BoxLayout.X_AXIS);
	/**
	 * One GridLayout serves every new grid; getMineFieldPanel sets its rows and columns before
	 * each use.
	 */
	private final GridLayout grid = new GridLayout();
	private final Component glue1 = Box.createGlue();
	private final Component glue2 = Box.createGlue();

	/**
	 * Pads counts to at least three digits: 7 shows as "007", -5 as "-005", and 1234 stays "1234".
	 */
	private final DecimalFormat df = new DecimalFormat("000");

	private final JMenuBar menu = new JMenuBar();
	private final JMenu menuGame = new JMenu();
	private final JMenu menuLevel = new JMenu();
	private final JMenuItem menuGameNew = new JMenuItem();
	private final JMenuItem menuGameRestart = new JMenuItem();
	private final JMenuItem menuGameChoose = new JMenuItem();
	private final JCheckBoxMenuItem menuGameEasyStart = new JCheckBoxMenuItem();
	private final JMenuItem menuGameExit = new JMenuItem();

	// level menu item group
	private final ButtonGroup menuLevelGroup = new ButtonGroup();
	private final JCheckBoxMenuItem menuLevelBegin = new JCheckBoxMenuItem();
	private final JCheckBoxMenuItem menuLevelInter = new JCheckBoxMenuItem();
	private final JCheckBoxMenuItem menuLevelHuge = new JCheckBoxMenuItem();
	private final JCheckBoxMenuItem menuLevelExpert = new JCheckBoxMenuItem();
	private final JCheckBoxMenuItem menuLevelChall = new JCheckBoxMenuItem();
	private final JCheckBoxMenuItem menuLevelUltra = new JCheckBoxMenuItem();
	private final JCheckBoxMenuItem menuLevelCustom = new JCheckBoxMenuItem();

	/**
	 * When selected, the new button keeps the twisted icon, and a lost game is only stopped once
	 * no mines are left.
	 */
	private final JCheckBoxMenuItem menuGameInvulnerability = new JCheckBoxMenuItem();
	private final JMenu menuHelp = new JMenu();
	private final JMenuItem menuHelpAbout = new JMenuItem();
	private final JMenuItem menuGameDiscover = new JMenuItem();
	private final JMenu menuGameCurrent = new JMenu();
	private final JCheckBoxMenuItem menuGameShowScore = new JCheckBoxMenuItem();

	// help view menu
	private final JMenu menuHelpView = new JMenu();
	private final JRadioButtonMenuItem menuHelpViewSmall = new JRadioButtonMenuItem();
	private final JRadioButtonMenuItem menuHelpViewNormal = new JRadioButtonMenuItem();
	private final JRadioButtonMenuItem menuHelpViewLarge = new JRadioButtonMenuItem();
	// size of mine field group
	private final ButtonGroup menuHelpViewGroup = new ButtonGroup();

	/**
	 * ctor for the main frame, creates the GUI for the given MineField model.
	 */
	public EvveLor(MineField mineField)
	{
		super();
		LOG.debug("start creating view...");
		// load icons
		iconRant = new ImageIcon(getClass().getClassLoader().getResource(Messages.getString("EvveLor.iconRant")));
		iconTwisted = new ImageIcon(getClass().getClassLoader().getResource(Messages.getString("EvveLor.iconTwisted")));
		iconEek = new ImageIcon(getClass().getClassLoader().getResource(Messages.getString("EvveLor.iconEek")));
		iconWink = new ImageIcon(getClass().getClassLoader().getResource(Messages.getString("EvveLor.iconWink")));
		// The font stream stays in a field and is closed once read. A missing resource leads to the
		// fallback font below.
		fontStream = getClass().getClassLoader().getResourceAsStream(Messages.getString("EvveLor.gameFont"));

		try (fontStream)
		{
			// The loaded TrueType font is derived at 26 points for the two counter labels.
			this.font = Font.createFont(Font.TRUETYPE_FONT, fontStream).deriveFont(Font.PLAIN, 26);
		} catch (Exception e)
		{
			// The fallback font is used when the resource cannot be read or parsed, and the error
			// is logged.
			this.font = new Font("Dialog", Font.BOLD, 18);
			LOG.error(Messages.getString("EvveLor.errorCreateFont"), e);
		}

		// Built before initGui, because the frame never rebuilds it later.
		helpAboutMessage = this.buildHelpAboutMessage();

		this.mineField = mineField;
		// BEGINNER matches menuLevelBegin, which initGui preselects, so menu and model agree at
		// startup.
		mineField.setLevel(MineField.Level.BEGINNER);
		// From here on the model's notifications reach update(), which logs them and revalidates
		// the frame.
		mineField.addObserver(this);

		// init GUI
		try
		{
			// An exception during GUI setup is printed and construction continues with whatever
			// was built.
			initGui();
		} catch (Exception exception)
		{
			exception.printStackTrace();
		}

		// init game timer
		timer = new Timer(timeLabel);
		// Started before the first game; until startTimer sets gameRunning the thread only polls
		// in short sleeps.
		timer.start();

		// start new game
		newGame();

		setResizable(false);
		// Packing after newGame sizes the frame to the real grid rather than to the empty
		// placeholder panel.
		pack();
		setLocationByPlatform(true);
		setVisible(true);
	}

	/**
	 * initialize the GUI.
	 * 
	 * @throws Exception
	 */
	private void initGui() throws Exception
	{
		// Closing the window goes through exit so the timer thread is told to stop as well as the
		// frame being disposed.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				exit();
			}
		});
		getContentPane().setLayout(borderLayout);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		setIconImage(Toolkit.getDefaultToolkit().createImage(EvveLor.class.getClassLoader().getResource(Messages.getString("EvveLor.iconMine"))));
		setJMenuBar(menu);
		topPanel.setBorder(BorderFactory.createEtchedBorder());
		topPanel.setMinimumSize(new Dimension(67, 40));
		topPanel.setPreferredSize(new Dimension(96, 36));

		// The default matches menuHelpViewNormal, which is preselected below.
		mineFieldSize = MINE_FIELD_SIZE_NORMAL;

		// An empty placeholder; createMineFieldPanel removes it and puts the real grid in its
		// place.
		mineFieldPanel = new JPanel();

		minesLabel.setBackground(Color.BLACK);
		minesLabel.setFont(font);
		minesLabel.setForeground(Color.GREEN);
		minesLabel.setBorder(BorderFactory.createEtchedBorder());
		minesLabel.setMaximumSize(new Dimension(25, 24));
		minesLabel.setOpaque(true);
		minesLabel.setPreferredSize(new Dimension(40, 24));
		minesLabel.setHorizontalAlignment(SwingConstants.CENTER);
		minesLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		// Shows the mine total of the level set in the constructor until newGame refreshes it.
		minesLabel.setText(df.format(mineField.getMines()));

		newButton.setMaximumSize(new Dimension(28, 28));
		newButton.setMinimumSize(new Dimension(28, 28));
		newButton.setPreferredSize(new Dimension(28, 28));
		newButton.setFocusPainted(false);
		newButton.setIcon(iconWink);
		// With rollover off, the button shows only the icons the code sets explicitly (wink, eek,
		// rant, twisted).
		newButton.setRolloverEnabled(false);
		newButton.addActionListener(this);

		timeLabel.setBackground(Color.BLACK);
		timeLabel.setFont(font);
		timeLabel.setForeground(Color.CYAN);
		timeLabel.setBorder(BorderFactory.createEtchedBorder());
		timeLabel.setMaximumSize(new Dimension(25, 24));
		timeLabel.setMinimumSize(new Dimension(40, 24));
		timeLabel.setOpaque(true);
		timeLabel.setPreferredSize(new Dimension(40, 24));
		timeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		timeLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		timeLabel.setText("000");

		statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		statusLabel.setText(Messages.getString("EvveLor.Ready"));

		menuGame.setMnemonic('G');
		menuGame.setText(Messages.getString("EvveLor.Game"));

		menuLevel.setMnemonic('L');
		menuLevel.setText(Messages.getString("EvveLor.Level"));

		menuGameNew.setMnemonic('N');
		menuGameNew.setText(Messages.getString("EvveLor.New"));
		// Ctrl-N
		menuGameNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK, true));
		menuGameNew.addActionListener(this);

		menuGameRestart.setMnemonic('R');
		menuGameRestart.addActionListener(this);
		menuGameRestart.setText(Messages.getString("EvveLor.Restart"));
		// Ctrl-R
		menuGameRestart.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK, true));

		menuGameChoose.setMnemonic('C');
		menuGameChoose.setText(Messages.getString("EvveLor.Choose"));
		menuGameChoose.addActionListener(this);

		menuGameEasyStart.setMnemonic('E');
		// Easy start is on by default, so newGame calls findEasyStart unless the player unticks
		// it.
		menuGameEasyStart.setSelected(true);
		menuGameEasyStart.setText(Messages.getString("EvveLor.Easy_Start"));

		menuGameExit.setMnemonic('X');
		menuGameExit.setText(Messages.getString("EvveLor.Exit"));
		// Ctrl-Q
		menuGameExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK, true));
		menuGameExit.addActionListener(this);

		menuLevelBegin.setMnemonic('B');
		menuLevelBegin.setSelected(true);
		menuLevelBegin.setText(Messages.getString("EvveLor.Beginner"));
		menuLevelBegin.addActionListener(this);

		menuLevelInter.setMnemonic('I');
		menuLevelInter.setText(Messages.getString("EvveLor.Intermediate"));
		menuLevelInter.addActionListener(this);

		menuLevelHuge.setMnemonic('H');
		menuLevelHuge.setText(Messages.getString("EvveLor.Huge"));
		menuLevelHuge.addActionListener(this);

		menuLevelExpert.setMnemonic('E');
		menuLevelExpert.setText(Messages.getString("EvveLor.Expert"));
		menuLevelExpert.addActionListener(this);

		menuLevelChall.setMnemonic('C');
		menuLevelChall.setText(Messages.getString("EvveLor.Challenge"));
		menuLevelChall.addActionListener(this);

		menuLevelUltra.setMnemonic('U');
		menuLevelUltra.setText(Messages.getString("EvveLor.Ultra"));
		menuLevelUltra.addActionListener(this);

		menuLevelCustom.setEnabled(true);
		menuLevelCustom.setMnemonic('U');
		menuLevelCustom.setText(Messages.getString("EvveLor.Custom"));
		menuLevelCustom.addActionListener(this);

		menuGameInvulnerability.setMnemonic('I');
		menuGameInvulnerability.setText(Messages.getString("EvveLor.Invulnerability"));

		menuHelp.setMnemonic('H');
		menuHelp.setText(Messages.getString("EvveLor.Help"));

		menuHelpAbout.addActionListener(this);
		menuHelpAbout.setMnemonic('A');
		menuHelpAbout.setText(Messages.getString("EvveLor.About"));

		menuGameDiscover.setText(Messages.getString("EvveLor.Solve"));
		menuGameDiscover.addActionListener(this);
		menuGameDiscover.setMnemonic('S');
		// Ctrl-S
		menuGameDiscover.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK, true));

		menuGameCurrent.setText(Messages.getString("EvveLor.Current"));

		// Score display starts on; updateStatus writes the score only while this item is selected.
		menuGameShowScore.setSelected(true);
		menuGameShowScore.setText(Messages.getString("EvveLor.Show_Score"));
		menuGameShowScore.addActionListener(this);

		menuGameInvulnerability.addActionListener(this);

		menuHelpView.setText(Messages.getString("EvveLor.View"));
		menuHelpViewSmall.setText(Messages.getString("EvveLor.Small"));
		menuHelpViewNormal.setSelected(true);
		menuHelpViewNormal.setText(Messages.getString("EvveLor.Normal"));
		menuHelpViewLarge.setText(Messages.getString("EvveLor.Large"));

		topPanel.setLayout(boxLayout);

		topPanel.add(minesLabel);
		topPanel.add(glue1);
		topPanel.add(newButton);
		topPanel.add(glue2);
		topPanel.add(timeLabel);

		// Menus built here: Game holds New, Choose, Current (Restart, Solve), Easy Start, Show
		// Score, Invulnerability and Exit; Level holds Custom and six fixed levels; Help holds
		// View and About.
		menu.add(menuGame);
		menu.add(menuLevel);
		menu.add(menuHelp);

		menuGame.add(menuGameNew);
		menuGame.add(menuGameChoose);
		menuGame.add(menuGameCurrent);
		menuGame.addSeparator();
		menuLevel.add(menuLevelCustom);
		menuLevel.addSeparator();
		menuLevel.add(menuLevelBegin);
		menuLevel.add(menuLevelInter);
		menuLevel.add(menuLevelHuge);
		menuLevel.add(menuLevelExpert);
		menuLevel.add(menuLevelChall);
		menuLevel.add(menuLevelUltra);
		menuGame.add(menuGameEasyStart);
		menuGame.add(menuGameShowScore);
		menuGame.add(menuGameInvulnerability);
		menuGame.addSeparator();
		menuGame.add(menuGameExit);

		menuLevelGroup.add(menuLevelCustom);
		menuLevelGroup.add(menuLevelBegin);
		menuLevelGroup.add(menuLevelInter);
		menuLevelGroup.add(menuLevelHuge);
		menuLevelGroup.add(menuLevelExpert);
		menuLevelGroup.add(menuLevelChall);
		menuLevelGroup.add(menuLevelUltra);

		menuHelp.add(menuHelpView);
		menuHelp.addSeparator();
		menuHelp.add(menuHelpAbout);

		menuGameCurrent.add(menuGameRestart);
		menuGameCurrent.add(menuGameDiscover);

		menuHelpView.add(menuHelpViewSmall);
		menuHelpView.add(menuHelpViewNormal);
		menuHelpView.add(menuHelpViewLarge);
		menuHelpViewSmall.addActionListener(this);
		menuHelpViewNormal.addActionListener(this);
		menuHelpViewLarge.addActionListener(this);

		menuHelpViewGroup.add(menuHelpViewSmall);
		menuHelpViewGroup.add(menuHelpViewNormal);
		menuHelpViewGroup.add(menuHelpViewLarge);

		getContentPane().add(mineFieldPanel, BorderLayout.CENTER);
		getContentPane().add(topPanel, BorderLayout.NORTH);
		getContentPane().add(statusLabel, BorderLayout.SOUTH);
	}

	/**
	 * create mine field field panel.
	 */
	private void createMineFieldPanel()
	{
		// The seed is shown in the title so a game can be replayed later through the Choose
		// dialog.
		setTitle(_TITLE + " " + Messages.getString("EvveLor.seedDisplay", Long.toString(mineField.getSeed())));
		getContentPane().remove(mineFieldPanel);
		mineFieldPanel = getMineFieldPanel();
		getContentPane().add(mineFieldPanel, BorderLayout.CENTER);
		// Repacking fits the frame to the new grid, whose size depends on the level and on
		// mineFieldSize.
		pack();
	}

	/**
	 * get the panel with fields.
	 * 
	 * @return panel with fields
	 */
	private JPanel getMineFieldPanel()
	{
		JPanel panel = new JPanel();
		// Rows and columns are set on the shared layout before it is installed, so the grid
		// matches the current level.
		grid.setRows(mineField.getRows());
		grid.setColumns(mineField.getCols());
		panel.setLayout(grid);

		for (int i = 0; i < mineField.getRows(); i++)
		{
			for (int j = 0; j < mineField.getCols(); j++)
			{
				// Fields are read as [row][col] and added row by row, which is the order
				// GridLayout fills cells. With 2 rows and 3 columns that order is [0][0], [0][1],
				// [0][2], [1][0] and so on.
				Field field = mineField.getFields()[i][j];

				FieldPresenter fieldPresenter = new FieldPresenter(field, mineFieldSize);
				panel.add(fieldPresenter);
				// Each presenter reports to this frame; stopGame removes these listeners to freeze
				// the board.
				fieldPresenter.addMouseListener(this);
			}
		}

		return panel;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Dispatch compares the source by identity against each component field; a source that
		// matches none is ignored.
		Object o = e.getSource();

		// new button
		if (o.equals(newButton) || o.equals(menuGameNew))
		{
			newGame();
			// beginner level
		} else if (o.equals(menuLevelBegin))
		{
			// Every fixed level follows the same pattern: change the model's level, then start a
			// fresh game at that size.
			mineField.setLevel(MineField.Level.BEGINNER);
			newGame();
			// intermediate level
		} else if (o.equals(menuLevelInter))
		{
			mineField.setLevel(MineField.Level.INTERMEDIATE);
			newGame();
			// huge level
		} else if (o.equals(menuLevelHuge))
		{
			mineField.setLevel(MineField.Level.HUGE);
			newGame();
			// challenge level
		} else if (o.equals(menuLevelChall))
		{
			mineField.setLevel(MineField.Level.CHALLENGE);
			newGame();
			// expert level
		} else if (o.equals(menuLevelExpert))
		{
			mineField.setLevel(MineField.Level.EXPERT);
			newGame();
			// ultra level
		} else if (o.equals(menuLevelUltra))
		{
			mineField.setLevel(MineField.Level.ULTRA);
			newGame();
			// custom settings
		} else if (o.equals(menuLevelCustom))
		{
			// ask for custom mine settings
			customDialog = new CustomMineFieldDialog(this, Messages.getString("EvveLor.Custom_Game"), mineField);
			customDialog.setVisible(true);
			// The level becomes CUSTOM whatever the dialog returns, but a new game starts only
			// when getState is nonzero.
			mineField.setLevel(MineField.Level.CUSTOM);
			if (customDialog.getState() != 0)
			{
				newGame();
			}
			// restart game
		} else if (o.equals(menuGameRestart))
		{
			// Setting customSeed makes newGame ask initNewMineField to reuse the current seed, so
			// the same board returns.
			customSeed = true;
			newGame();
			// resolve all fields
		} else if (o.equals(menuGameDiscover))
		{
			// Reveals every field and ends the game; stopGame reveals again and shows a message
			// only for a lost or won state.
			mineField.discoverAll();
			stopGame();
			// show status line
		} else if (o.equals(menuGameShowScore))
		{
			checkShowStatusLabel();
		} else if (o.equals(menuGameInvulnerability))
		{
			if (menuGameInvulnerability.isSelected())
			{
				newButton.setIcon(iconTwisted);
			} else
			{
				newButton.setIcon(iconWink);
			}

			// show seed dialog to the user
		} else if (o.equals(menuGameChoose))
		{
			// The prompt names the SEED_MAX limit and offers the current seed as its default
			// input.
			String input = (String) JOptionPane.showInputDialog(this, Messages.getString("EvveLor.Enter_Game") + new DecimalFormat(SEED_PATTERN).format(MineField.SEED_MAX) + ")", _TITLE,
					JOptionPane.QUESTION_MESSAGE, null, null, mineField.getSeed() + "");

			// canceled
			if (input == null)
			{
				// Cancel or closing the dialog returns null and leaves the game untouched.
				return;
			}

			try
			{
				// The sign is dropped, so "-42" becomes seed 42, and the value must then be below
				// SEED_MAX.
				long seed = Math.abs(Long.parseLong(input));
				if (seed < MineField.SEED_MAX)
				{
					customSeed = true;
					mineField.setSeed(seed);
					newGame();
				} else
				{
					JOptionPane.showMessageDialog(this, Messages.getString("EvveLor.Seed") + new DecimalFormat(SEED_PATTERN).format(MineField.SEED_MAX) + "|", _TITLE, JOptionPane.ERROR_MESSAGE);
				}
			} catch (NumberFormatException ex)
			{
				// Text that is not a whole number, such as "abc", ends up here and the game goes
				// on unchanged.
				JOptionPane.showMessageDialog(this, Messages.getString("EvveLor.Not_A_Number", input), _TITLE, JOptionPane.ERROR_MESSAGE);
			}
			// show help about dialog
		} else if (o.equals(menuHelpAbout))
		{
			JOptionPane.showMessageDialog(this, helpAboutMessage, _TITLE, JOptionPane.INFORMATION_MESSAGE);

		} else if (o.equals(menuHelpViewSmall))
		{
			// Only the stored size changes here; the grid is rebuilt at this size on the next
			// newGame.
			mineFieldSize = MINE_FIELD_SIZE_SMALL;

		} else if (o.equals(menuHelpViewNormal))
		{
			mineFieldSize = MINE_FIELD_SIZE_NORMAL;

		} else if (o.equals(menuHelpViewLarge))
		{
			mineFieldSize = MINE_FIELD_SIZE_LARGE;
		} else if (o.equals(menuGameExit))
		{
			exit();
		}
	}

	/**
	 * called when the user wants to exit the game.
	 */
	private void exit()
	{
		LOG.debug("exiting gui...");
		// The frame is disposed first. The timer flag is then cleared, and the thread ends after
		// its current sleep finishes.
		this.dispose();
		LOG.debug("gui disposed.");
		timer.dispose();
	}

	/**
	 * starts a new game (maybe from a given seed).
	 */
	private void newGame()
	{
		// The seed flag is used and then cleared, so only this one new game reuses a given seed.
		mineField.initNewMineField(customSeed);
		customSeed = false;
		minesLabel.setText(df.format(mineField.getMines()));
		// Rebuilt after the model is reset, so the grid has the new rows and columns and the title
		// shows the new seed.
		createMineFieldPanel();

		// no invulnerability mode
		if (!menuGameInvulnerability.isSelected())
		{
			newButton.setIcon(iconWink);
		}

		// easy start
		if (menuGameEasyStart.isSelected())
		{
			// This runs after the panel is built; updateFields below paints whatever fields it
			// opened.
			mineField.findEasyStart();
		}

		updateStatus();
		updateFields();
		// Started last, so the clock counts from zero once the board is ready.
		startTimer();
	}

	/**
	 * update all fields.
	 */
	private void updateFields()
	{
		// walk field components
		for (Component c : mineFieldPanel.getComponents())
		{
			((FieldPresenter) c).update();
		}
		// Each presenter refreshes from its Field, and the frame then relayouts and repaints once.
		validate();
		repaint();
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
		// The startled icon appears on a press only while a game is live and not invulnerable, and
		// never for the right button, which flags.
		if (mineField.getMinesLeft() != 0 && mineField.getState() != MineField.GameState.GAME_OVER && !menuGameInvulnerability.isSelected()
				&& (e.getButton() != MouseEvent.BUTTON3))
		{
			newButton.setIcon(iconEek);
		}
	}

	public void mouseReleased(MouseEvent e)
	{
		// Swing delivers release before click, so while the game is still live this restores the
		// wink; mouseClicked then sets the final icon.
		if ((mineField.getState() != MineField.GameState.GAME_OVER) & (mineField.getMinesLeft() != 0))
		{
			if (!menuGameInvulnerability.isSelected())
			{
				newButton.setIcon(iconWink);
			}
			return;
		}
	}

	public void mouseClicked(MouseEvent e)
	{
		// The source is always a FieldPresenter, since this listener is attached only to
		// presenters.
		Field field = ((FieldPresenter) e.getSource()).getField();
		boolean wasRMBClicked = e.getButton() == MouseEvent.BUTTON3;
		// A right click asks the model to flag the field and any other button touches it; the
		// state touchField returns is stored back in the model.
		mineField.setState(mineField.touchField(field, wasRMBClicked ? MineField.FlagState.FLAG : MineField.FlagState.NONE));

		updateStatus();
		updateFields();

		if (mineField.getState() == MineField.GameState.GAME_OVER)
		{
			if (!menuGameInvulnerability.isSelected())
			{
				newButton.setIcon(iconRant);
			}
			minesLabel.setText(df.format(mineField.getMinesLeft()));

			// if not in invulnerability mode or all mines have been discovered stop game
			if (!menuGameInvulnerability.isSelected() || mineField.getMinesLeft() == 0)
			{
				stopGame();
			}
		}

		minesLabel.setText(df.format(mineField.getMinesLeft()));
		if (mineField.getState() == MineField.GameState.GAME_WON)
		{
			stopGame();
		}
	}

	/**
	 * update the status line with the current score.
	 */
	private void updateStatus()
	{
		if (menuGameShowScore.isSelected())
		{
			// When scoring is switched off, the label keeps its last text and checkShowStatusLabel
			// hides it.
			statusLabel.setText(Messages.getString("EvveLor.Score") + " " + mineField.getScore());
		}
	}

	/**
	 * Spielende, freiläufiges Mausklicken unterbinden und Spielnachricht anzeigen.
	 */
	public void stopGame()
	{
		// The timer is paused first so the message shows the final time. Listeners are removed so
		// later clicks do nothing, and then every field is revealed.
		pauseTimer();
		// remove listener
		for (Component o : mineFieldPanel.getComponents())
		{
			o.removeMouseListener(this);
		}
		mineField.discoverAll();
		updateFields();
		showMessage();
	}

	/**
	 * check if the status line should be displayed.
	 */
	private void checkShowStatusLabel()
	{
		statusLabel.setVisible(menuGameShowScore.isSelected());
		// Repacking grows or shrinks the frame by the height of the status line.
		pack();
	}

	/**
	 * get a couple of funny message to tell the user if he or she has lost the game and they're 'dead'.
	 * 
	 * @return message
	 */
	private String getLostMessage()
	{
		String[] lostMessages =
		{ "Game over!", "Game lost!", "You lost!", "Not your day!", "Try again!", "You stepped on a mine!", "That was a mine!", "Oooooooops!", "Whoooooops!",
				"Oops, that was a hot shell!", "You survived " + currTime + " seconds!", currTime + " seconds - is that all?", "That was nothing :-/", "Your are dead!",
				"You lost your life!", "You just died!", "You lost your left Leg!", "You lost your right Leg!", "You lost both legs!", "You died within " + currTime + " seconds!",
				"Your mouse pointer is dead!", "Your mouse pointer lost both legs!", "Robin wishes you more luck!", "Support Lady Di's campaign to ban landmines!", "Owned!", "Pwnt!",
				"Pwned!", "TOwnd!" };

		// Squaring a uniform random number skews the pick toward early entries. With 28 messages,
		// 0.5 gives round(0.25 * 27) = 7 and 0.9 gives round(0.81 * 27) = 22.
		int mood = (int) Math.round(Math.pow(Math.random(), 2) * (lostMessages.length - 1));
		return lostMessages[mood];
	}

	/**
	 * show message if game was won or game was lost (game over) to the user.
	 */
	private void showMessage()
	{
		// Only GAME_OVER and GAME_WON produce a dialog; any other state shows nothing.
		switch (mineField.getState())
		{
			case GAME_OVER:
				JOptionPane.showMessageDialog(this, getLostMessage(), _TITLE, JOptionPane.ERROR_MESSAGE);
				break;
			case GAME_WON:
				// Only an elapsed time of exactly 1 gets the singular unit; 0 and 2 or more use
				// the plural.
				String timeUnits = currTime == 1 ? Messages.getString("EvveLor.Second_Singular") : Messages.getString("EvveLor.Second_Plural");
				JOptionPane.showMessageDialog(this, Messages.getString("EvveLor.Game_Won_In", currTime, timeUnits), _TITLE, JOptionPane.INFORMATION_MESSAGE);
				break;
			default:
				// do nothing if game is continuing
		}
	}

	/**
	 * Logs updates of the model and revalidates the frame.
	 */
	public void update(Observable o, Object arg)
	{
		// The argument's simple class name goes into the log, or "null" when the model sent no
		// argument.
		String argType = arg != null ? arg.getClass().getSimpleName() : "null";
		LOG.info("Update {} | {} -> {}", o, argType, arg);
		if (MineField.GameState.GAME_CONT.equals(arg))
		{
		}
		if (MineField.GameState.GAME_OVER.equals(arg))
		{
		}

		// Seed notifications also log the seed value carried in the argument.
		if (arg instanceof MineField.Seed)
		{
			LOG.info("seed update {}", ((MineField.Seed) arg).value);
		}

		validate();
	}

	/**
	 * build the help about dialog message string
	 * 
	 * @return help about message
	 */
	private String buildHelpAboutMessage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Version: ");
		sb.append(_VERSION);
		sb.append("\nAuthor: ");
		sb.append(_AUTHOR);
		sb.append("\nLicense: ");
		sb.append(_LICENSE);
		sb.append("\nHome: ");
		sb.append(_HOME);
		// The last line is the package's implementation version, which is read from the jar
		// manifest.
		sb.append("\n" + this.getClass().getPackage().getImplementationVersion());
		return sb.toString();
	}

	/**
	 * reset the game timer.
	 */
	private void resetTimer()
	{
		currTime = 0;
		// The label is written here directly, so it shows "000" at once, before the first tick
		// arrives.
		timeLabel.setText(df.format(currTime));
	}

	/**
	 * starts the game timer and resets the old one.
	 */
	private void startTimer()
	{
		resetTimer();
		// The flag is set before the interrupt so the woken thread sees a running game on its next
		// check.
		gameRunning = true;
		// Drops a tick the timer was sleeping toward in the previous game.
		timer.interrupt();
	}

	/**
	 * stop game timer without resetting old time.
	 */
	private void pauseTimer()
	{
		gameRunning = false;
		// Clearing the flag and then interrupting cuts short any pending one-second sleep, so no
		// tick is posted after the game stops.
		timer.interrupt();
	}

	/**
	 * game timer.
	 */
	class Timer extends Thread
	{
		/** logger */
		private final Logger LOG = LoggerFactory.getLogger(new Exception().fillInStackTrace().getStackTrace()[0].getClassName());
		/**
		 * Idle poll interval in milliseconds: 10 while waiting, 0 while counting so seconds follow
		 * each other directly.
		 */
		private int watchTime = 10;
		/**
		 * The run loop's condition; dispose clears it and the loop ends after its current sleep.
		 */
		private boolean alive = true;
		/** timer to display time we have played */
		private final JLabel label;

		/**
		 * stop timer.
		 */
		public void dispose()
		{
			alive = false;
		}

		/**
		 * ctor for time thread.
		 * 
		 * @param label
		 *            game time display
		 */
		public Timer(JLabel label)
		{
			// Minimum priority, since the thread only sleeps and posts one label update a second.
			setPriority(MIN_PRIORITY);
			this.label = label;
		}

		/**
		 * Each pass first sleeps for watchTime, then, if a game is running, sleeps one second and
		 * posts a tick. An interrupt during that second skips the tick and sets watchTime back to
		 * 10.
		 */
		public void run()
		{
			LOG.debug("timer thread started.");
			while (alive)
			{
				try
				{
					sleep(watchTime);
				} catch (InterruptedException e)
				{
					// An interrupt during the short poll only sets the interval back to 10 ms; the
					// running check below still happens.
					watchTime = 10;
				}
				// are we running ?
				if (gameRunning)
				{
					// Zero while counting, so the next pass goes straight back into the one-second
					// sleep.
					watchTime = 0;
					try
					{
						sleep(1000);
						// currTime is counted, reset and read on the event dispatch thread only.
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								// The pre-increment shows the new count, so the first tick of a
								// game turns "000" into "001".
								label.setText(df.format(++currTime));
							}
						});
					} catch (InterruptedException e)
					{
						watchTime = 10;
					}
				}
			}
			LOG.debug("timer thread stopped.");
		}
	}
}
