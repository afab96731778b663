/*
 * Three reader text sizes, each holding a one-letter prefix and five dimension resource ids, one
 * per section kind. The user's choice is stored in shared storage as the constant's ordinal, and
 * it is read back to map a book section type to a pixel size.
 */
package air.Novinarnica;

import air.Novinarnica.books.reader.BookSection;

import android.content.Context;

import com.dalmeria.studio.data.SharedStorage;

public enum FontSize
{
	SMALL ("s", R.dimen.supertitle_small, R.dimen.title_small, R.dimen.subtitle_small, R.dimen.anothertitle_small, R.dimen.content_small), 
	MEDIUM ("n", R.dimen.supertitle_medium, R.dimen.title_medium, R.dimen.subtitle_medium, R.dimen.anothertitle_medium, R.dimen.content_medium), 
	LARGE ("l", R.dimen.supertitle_large, R.dimen.title_large, R.dimen.subtitle_large, R.dimen.anothertitle_large, R.dimen.content_large);
	
	private static final String SELECTED_SIZE = "FontSize-SELECTED_SIZE";
	public String prefix;
	public Dimension dimen;

	/**
	 * A non-static inner class, so each Dimension belongs to the FontSize constant that created
	 * it.
	 */
	public class Dimension
	{
	
	public int superTitle;
	public int title;
	public int subTitle;
	public int anotherTitle;
	public int content;
	
	private Dimension(int superTitle, int title, int subTitle, int anotherTitle, int content)
	{
		
		this.superTitle = superTitle;
		this.title = title;
		this.subTitle = subTitle;
		this.anotherTitle = anotherTitle;
		this.content = content;
		
	}
	
	}
	
	FontSize(String prefix, int superTitle, int title, int subTitle, int anotherTitle, int content)
	{
		
		this.dimen = new Dimension(superTitle, title, subTitle, anotherTitle, content);
		this.prefix = prefix;
		
	}
	
	public static FontSize fromInt(int size)
	{
	
		// Indexes values() directly, so a number outside 0 to 2 throws instead of falling back to
		// a default.
		return FontSize.values()[size];
		
	}
	
	public int toInt()
	{
		
		// The stored value is the ordinal, so reordering the constants would change what saved
		// settings mean.
		return this.ordinal();
		
	}
	
	public int getFontSize(Context context, String type)
	{
		
		int size = getSizeFor(type);
		// Returns pixels, not the resource id that getSizeFor gives back.
		return context.getResources().getDimensionPixelSize(size);
		
	}
	
	public static int getSelectedFontSize(Context context, String type)
	{
		
		FontSize selectedSize = FontSize.getSelectedFontSize(context);
		return selectedSize.getFontSize(context, type);
		
	}
	
	public int getSizeFor(String type)
	{
		
		// Only the four title types get their own size; every other section type uses the content
		// size.
		switch (BookSection.fromString(type))
		{
			case SUPERTITLE:
				return this.dimen.superTitle;
			case TITLE:
				return this.dimen.title;
			case SUBTITLE:
				return this.dimen.subTitle;
			case ANOTHERTITLE:
				return this.dimen.anotherTitle;
			default:
				return this.dimen.content;
		}
		
	}
	
	public static void setSelectedFontSize(Context context, FontSize size)
	{
		
		SharedStorage.put(context, FontSize.SELECTED_SIZE, size.toInt());
		
	}
	
	public static FontSize getSelectedFontSize(Context context)
	{
		
		// When nothing has been stored, the default 1 gives MEDIUM. A TITLE section then resolves
		// to R.dimen.title_medium.
		int val = SharedStorage.getInt(context, FontSize.SELECTED_SIZE, 1);
		return FontSize.fromInt(val);
		
	}
}
