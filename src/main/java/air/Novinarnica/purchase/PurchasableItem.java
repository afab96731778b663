/*
 * Pairs a data record with its item type and reads the item's id from the record field that
 * matches that type.
 */
package air.Novinarnica.purchase;

import air.Novinarnica.Type;

import com.dalmeria.studio.data.Record;

public class PurchasableItem {
	private final Record mRecord;
	private final Type mType;
	
	public PurchasableItem(Type type, Record record) {
		mRecord = record;
		mType = type;
	}
	
	public Type getType() {
		return mType;
	}
	
	public Record getRecord() {
		return mRecord;
	}
	
	/**
	 * Publications read publication_id, books read book_id, and every other type falls back to the
	 * plain id field.
	 */
	public int getId() {
		switch (mType) {
			case PUBLICATION :
				return mRecord.getInt("publication_id");
			case BOOK :
				return mRecord.getInt("book_id");
			default :
				return mRecord.getInt("id");
		}
	}
}
