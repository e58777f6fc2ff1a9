/*
 * Holds one contact postal address, either as separate fields or as one free-form string, together
 * with its type code, raw contact ID and row id. toString returns the free-form text when it is
 * present and otherwise joins the non-null fields. isEquivalent compares addresses through that
 * rendering, and copy duplicates every field.
 */
package es.cylatro.android.lib.contactsapi;

public class MAContactsAddress
{
	public static final int		ADDR_TYPE_UNKNOWN	= 0;
	public static final int		ADDR_TYPE_HOME		= 1;
	public static final int		ADDR_TYPE_WORK		= 2;
	public static final int		ADDR_TYPE_OTHER		= 3;
	/** The same codes under the names the contact editor switches on. */
	public static final int		TYPE_HOME		= ADDR_TYPE_HOME;
	public static final int		TYPE_WORK		= ADDR_TYPE_WORK;
	public static final int		TYPE_OTHER		= ADDR_TYPE_OTHER;
	
	private String		poBox		= null;
	private String		street		= null;
	private String		city		= null;
	private String		state		= null;
	private String		postalCode	= null;
	private String		country		= null;
	/**
	 * A new address defaults to the home type.
	 */
	private int			type		= ADDR_TYPE_HOME;
	private int			rawContactID= 0;
	/**
	 * This is separate from rawContactID and is changed only through setId.
	 */
	private long		id			= 0;
	private String		asString	= "";
	
	/**
	 * asString stays empty, so toString builds the text from the fields.
	 */
	public MAContactsAddress() {}
	
	/**
	 * The separate fields stay null, so toString returns nAsString unless it is empty.
	 */
	public MAContactsAddress(String nAsString, int nType, int nRawContactID)
	{
		asString	= nAsString;
		type		= nType;
		rawContactID= nRawContactID;
	}
	
	/**
	 * asString stays empty here, so toString formats these fields.
	 */
	public MAContactsAddress(String nPoBox, String nStreet, String nCity, String nState, String nPostalCode, String nCountry, int nType, int nRawContactID)
	{
		setPoBox(nPoBox);
		setStreet(nStreet);
		setCity(nCity);
		setState(nState);
		setPostalCode(nPostalCode);
		setCountry(nCountry);
		setType(nType);
		setRawContactID(nRawContactID);
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public String getPoBox()
	{
		return poBox;
	}
	
	public void setPoBox(String poBox)
	{
		this.poBox = poBox;
	}
	
	public String getStreet()
	{
		return street;
	}
	
	public void setStreet(String street)
	{
		this.street = street;
	}
	
	public String getCity()
	{
		return city;
	}
	
	public void setCity(String city)
	{
		this.city = city;
	}
	
	public String getState()
	{
		return state;
	}
	
	public void setState(String state)
	{
		this.state = state;
	}
	
	public String getPostalCode()
	{
		return postalCode;
	}
	
	public void setPostalCode(String postalCode)
	{
		this.postalCode = postalCode;
	}
	
	public String getCountry()
	{
		return country;
	}
	
	public void setCountry(String country)
	{
		this.country = country;
	}
	
	public int getRawContactID()
	{
		return rawContactID;
	}
	
	public void setRawContactID(int rawContactID)
	{
		this.rawContactID = rawContactID;
	}
	
	@Override
	public String toString()
	{
		String addr	= "";
		// asString must be non-null at this point; the field default and the field-based
		// constructor keep it empty rather than null.
		if(asString.length() > 0)
		{
			addr	+= asString;
		}
		else
		{
			// Each present part adds its own separator. For example, street 1 Main St, city
			// Springfield and postal code 12345, with the other parts null, give "1 Main
			// St\nSpringfield, 12345 " with a trailing space.
			if(this.getPoBox() != null)addr	+= this.getPoBox()+"\n";
			if(this.getStreet() != null)addr += this.getStreet()+"\n";
			if(this.getCity() != null)addr += this.getCity()+", ";
			if(this.getState() != null)addr += this.getState()+" ";
			if(this.getPostalCode() != null)addr += this.getPostalCode()+" ";
			if(this.getCountry() != null)addr += this.getCountry();
		}
		return addr;
	}

	/* Free-form address text; when not empty, toString() returns it instead of the separate fields. */
	public String getAsString()
	{
		return asString;
	}

	public void setAsString(String asString)
	{
		this.asString = asString;
	}
	
	/**
	 * Compares only the type and the rendered text, so a free-form address matches a field-based
	 * one that renders the same. Ids and raw contact IDs are ignored. A null compare throws.
	 */
	public boolean isEquivalent(MAContactsAddress compare)
	{
		String strThis		= toString();
		String strCompare	= compare.toString();
		return (type == compare.type) && strThis.equals(strCompare);
	}
	
	/**
	 * Copies all ten fields, including id and asString, so the copy is equivalent to this address
	 * but changing it leaves this one untouched.
	 */
	public MAContactsAddress copy()
	{
		MAContactsAddress newObj	= new MAContactsAddress();
		newObj.setPoBox(getPoBox());
		newObj.setStreet(getStreet());
		newObj.setCity(getCity());
		newObj.setState(getState());
		newObj.setPostalCode(getPostalCode());
		newObj.setCountry(getCountry());
		newObj.setType(getType());
		newObj.setRawContactID(getRawContactID());
		newObj.setAsString(getAsString());
		newObj.setId(getId());
		
		return newObj;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}
}
