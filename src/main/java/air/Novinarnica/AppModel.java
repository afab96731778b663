/*
 * Base for the app's SQL models. It names the shared database "novinarnica" at version 16 and
 * lists the six model types registered in it, covering editions, books, their categories and the
 * user's own copies. Debug output is turned off.
 */
package air.Novinarnica;

import air.Novinarnica.books.Book;
import air.Novinarnica.books.BookCategory;
import air.Novinarnica.books.MyBook;
import air.Novinarnica.editions.Edition;
import air.Novinarnica.editions.EditionCategory;
import air.Novinarnica.editions.MyPublication;

import android.content.Context;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SQLModel;

public abstract class AppModel extends SQLModel
{
	
	private static final long serialVersionUID = 1L;
	
	public AppModel(Context context)
	{
		super(context);
	}
	
	public AppModel(Context context, Record record)
	{
		super(context, record);
	}
	
	@Override
	protected boolean debugEnabled()
	{
		return false;
	}
	
	@Override
	protected Database setDatabase()
	{
		
		// The number 16 is the schema version handed to the framework; changing the tables
		// presumably goes with raising it.
		return new Database("novinarnica", 16);
		
	}
	
	@Override
	protected SQLModel[] registeredModels()
	{
		
		// Each registered model is built with this model's context.
		return new SQLModel[] { new Edition(getContext()), new EditionCategory(getContext()), new Book(getContext()), new BookCategory(getContext()), new MyPublication(getContext()), new MyBook(getContext()) };
		
	}
	
	@Override
	protected boolean onUpgrade(int oldVersion, int newVersion)
	{
		
		return false;
		
	}

}
