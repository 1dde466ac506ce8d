package com.belrabex.boopsie.unsw.view;

/**
 * One menu entry of a page: where it shows (context B both, C page, I row), its button, how its
 * action runs (processing type I inside, O outside), what follows (next step R refresh, S search,
 * F forward), its text, action and three extras.
 */
public class DynMenuList
{
	private final char mContext;
	private final String mButton;
	private final String mAlternateButton;
	private final char mProcessingType;
	private final char mNextStep;
	private final String mText;
	private final String mAction;
	private final String mFirstExtra;
	private final String mSecondExtra;
	private final String mThirdExtra;

	/**
	 * The constructor checks nothing: any char and any null string are kept as given.
	 */
	public DynMenuList(char context, String button, String alternateButton, char processingType, char nextStep,
			String text, String action, String firstExtra, String secondExtra, String thirdExtra)
	{
		mContext = context;
		mButton = button;
		mAlternateButton = alternateButton;
		mProcessingType = processingType;
		mNextStep = nextStep;
		mText = text;
		mAction = action;
		mFirstExtra = firstExtra;
		mSecondExtra = secondExtra;
		mThirdExtra = thirdExtra;
	}

	/**
	 * The copy shares the strings, which are immutable, so it cannot change through the original.
	 * All fields are final, so neither can change.
	 */
	public DynMenuList(DynMenuList other)
	{
		this(other.mContext, other.mButton, other.mAlternateButton, other.mProcessingType, other.mNextStep,
				other.mText, other.mAction, other.mFirstExtra, other.mSecondExtra, other.mThirdExtra);
	}

	public char getContext()
	{
		return mContext;
	}

	public String getButton()
	{
		return mButton;
	}

	public String getAlternateButton()
	{
		return mAlternateButton;
	}

	public char getProcessingType()
	{
		return mProcessingType;
	}

	public char getNextStep()
	{
		return mNextStep;
	}

	public String getText()
	{
		return mText;
	}

	public String getAction()
	{
		return mAction;
	}

	public String getFirstExtra()
	{
		return mFirstExtra;
	}

	public String getSecondExtra()
	{
		return mSecondExtra;
	}

	public String getThirdExtra()
	{
		return mThirdExtra;
	}
}
