/*
 * Carries out one address-book operation on the device's PIM contact list and answers through
 * PlaybackService.request. The constructor only stores its inputs. run() then gets the PIM
 * instance, turns the key/value parameter vector into the contact fields, and picks a handler by
 * command string. Handlers open the contact list and move data through getField and setField,
 * which convert between single strings and the PIM's per-attribute values and name/address arrays.
 * Searches build an uncommitted pattern contact, compare it field by field with every stored
 * contact, and page the matches into a JSON array.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

/**
 * Runs one address-book request, named by command, on its own thread. Every handler reports back
 * through PlaybackService.request, tagged with requestId so the caller can pair the answer with
 * its request.
 */
public class AddressBookCommand extends BridgeCommand
  implements Runnable
{
  /**
   * One of the six strings accepted by isKnownCommand. Any other value makes run() call no
   * handler, so only dispatchIfAsync runs.
   */
  private String command;
  /**
   * Passed back unchanged in every PlaybackService.request call so the reply can be paired with
   * its request.
   */
  private int requestId;
  /**
   * Set only from the "id" parameter. updateContact needs it, and buildContact copies it into the
   * pattern's UID.
   */
  private String id = null;
  private String name = null;
  private String nickName = null;
  private String address = null;
  /**
   * Address text that findMatches compares stored addresses against. buildContact fills it only
   * when an address was given and the list supports ADDR. Otherwise it stays "", which is what
   * findMatches then compares against.
   */
  private String addressValue = "";
  private String photo = null;
  private String telephone = null;
  private String email = null;
  private String mobilePhone = null;
  private String homePhone = null;
  private String workPhone = null;
  private String company = null;
  private String title = null;
  /**
   * First zero-based index of the matches page that findContacts returns. A negative value is
   * clamped to 0 there.
   */
  private int startIndex = 0;
  /**
   * When no endIndex parameter is given there is no upper bound on the results page.
   */
  private int endIndex = Integer.MAX_VALUE;

  /**
   * Destination for every reply. It is handed to PlaybackService.request together with requestId.
   */
  private CallbackTarget callback;
  /**
   * Flat list of alternating key and value strings, read by parseParams.
   */
  private Vector params;
  /**
   * Filled at the start of run(), so every handler may use it.
   */
  private PIM pim;
  /**
   * Writes each supplied field onto a real contact through setField, which checks field support
   * and replaces values of the same kind. Fields whose parameter was absent (null) are left as
   * they are, so an update changes only what the caller sent.
   */
  private void setFields(ContactList contactList, Contact contact)
  {
    // Name and address go through setField, which rewrites the whole name or address array. An
    // update therefore clears any other slots of those arrays.
    if (this.name != null)
    {
      setField(contactList, contact, Contact.NAME, PIMItem.ATTR_NONE, this.name);
    }
    if (this.nickName != null)
    {
      setField(contactList, contact, Contact.NICKNAME, PIMItem.ATTR_NONE, this.nickName);
    }
    if (this.address != null)
    {
      setField(contactList, contact, Contact.ADDR, PIMItem.ATTR_NONE, this.address);
    }
    if (this.photo != null)
    {
      setField(contactList, contact, Contact.PHOTO_URL, PIMItem.ATTR_NONE, this.photo);
    }
    if (this.telephone != null)
    {
      setField(contactList, contact, Contact.TEL, PIMItem.ATTR_NONE, this.telephone);
    }
    if (this.email != null)
    {
      setField(contactList, contact, Contact.EMAIL, PIMItem.ATTR_NONE, this.email);
    }
    if (this.mobilePhone != null)
    {
      setField(contactList, contact, Contact.TEL, Contact.ATTR_MOBILE, this.mobilePhone);
    }
    if (this.homePhone != null)
    {
      setField(contactList, contact, Contact.TEL, Contact.ATTR_HOME, this.homePhone);
    }
    if (this.workPhone != null)
    {
      setField(contactList, contact, Contact.TEL, Contact.ATTR_WORK, this.workPhone);
    }
    if (this.company != null)
    {
      setField(contactList, contact, Contact.ORG, PIMItem.ATTR_NONE, this.company);
    }
    if (this.title != null)
    {
      setField(contactList, contact, Contact.TITLE, PIMItem.ATTR_NONE, this.title);
    }
  }

  /**
   * Builds the search pattern for findContacts and deleteContact. The contact comes from
   * createContact and is never committed here. Each supplied field is added only when the list
   * supports it.
   */
  private Contact buildContact(ContactList contactList)
  {
    Contact contact = contactList.createContact();
    // UID, nickname, phones and the other plain fields are added directly with addString. Only the
    // name goes through setField, so it gets the same given/family split used when saving.
    if ((this.id != null) && (contactList.isSupportedField(Contact.UID)))
    {
      contact.addString(Contact.UID, PIMItem.ATTR_NONE, this.id);
    }
    if ((this.name != null) && (contactList.isSupportedField(Contact.NAME)))
    {
      setField(contactList, contact, Contact.NAME, PIMItem.ATTR_NONE, this.name);
    }
    if ((this.nickName != null) && (contactList.isSupportedField(Contact.NICKNAME)))
    {
      contact.addString(Contact.NICKNAME, PIMItem.ATTR_NONE, this.nickName);
    }
    // The address is not put on the pattern. It is kept in addressValue for findMatches.
    // deleteContact hands the pattern to items(pattern), so the address takes no part in its
    // matching.
    if ((this.address != null) && (contactList.isSupportedField(Contact.ADDR)))
    {
      this.addressValue = this.address;
    }
    if ((this.photo != null) && (contactList.isSupportedField(Contact.PHOTO_URL)))
    {
      contact.addString(Contact.PHOTO_URL, PIMItem.ATTR_NONE, this.photo);
    }
    if ((this.telephone != null) && (contactList.isSupportedField(Contact.TEL)))
    {
      contact.addString(Contact.TEL, PIMItem.ATTR_NONE, this.telephone);
    }
    if ((this.email != null) && (contactList.isSupportedField(Contact.EMAIL)))
    {
      contact.addString(Contact.EMAIL, PIMItem.ATTR_NONE, this.email);
    }
    if ((this.mobilePhone != null) && (contactList.isSupportedField(Contact.TEL)))
    {
      contact.addString(Contact.TEL, Contact.ATTR_MOBILE, this.mobilePhone);
    }
    if ((this.homePhone != null) && (contactList.isSupportedField(Contact.TEL)))
    {
      contact.addString(Contact.TEL, Contact.ATTR_HOME, this.homePhone);
    }
    if ((this.workPhone != null) && (contactList.isSupportedField(Contact.TEL)))
    {
      contact.addString(Contact.TEL, Contact.ATTR_WORK, this.workPhone);
    }
    if ((this.company != null) && (contactList.isSupportedField(Contact.ORG)))
    {
      contact.addString(Contact.ORG, PIMItem.ATTR_NONE, this.company);
    }
    if ((this.title != null) && (contactList.isSupportedField(Contact.TITLE)))
    {
      contact.addString(Contact.TITLE, PIMItem.ATTR_NONE, this.title);
    }
    return contact;
  }

  /**
   * Dispatches on the exact command string after parsing. An unknown command runs no handler and
   * sends no reply from this method.
   */
  public void run()
  {
    try
    {
      try
      {
        this.pim = PIM.getInstance();
        // Must run before any handler, because the handlers read the fields it fills. A
        // non-numeric startIndex or endIndex throws NumberFormatException here. The generic catch
        // turns it into a status-5 reply.
        parseParams();
        if (this.command.equals("addressbook.findContacts"))
        {
          findContacts();
        }
        else if (this.command.equals("addressbook.deleteAllContacts"))
        {
          deleteAllContacts();
        }
        else if (this.command.equals("addressbook.addContact"))
        {
          addContact();
        }
        else if (this.command.equals("addressbook.updateContact"))
        {
          updateContact();
        }
        else if (this.command.equals("addressbook.deleteContact"))
        {
          deleteContact();
        }
        else if (this.command.equals("addressbook.contactsCount"))
        {
          contactsCount();
        }
        // Runs after any successful handler and also after an unknown command. It is skipped when
        // a handler throws.
        dispatchIfAsync();
      }
      catch (PIMException e)
      {
        // PIM failures are reported with status 5 and the exception message.
        PlaybackService.getInstance().request(this.callback, this.requestId, (byte)5, (byte)1, e.getMessage());
      }
      catch (SecurityException e)
      {
        // A denied PIM permission is reported separately, with status 2.
        PlaybackService.getInstance().request(this.callback, this.requestId, (byte)2, (byte)1, e.getMessage());
      }
      catch (Exception e)
      {
        // Any other failure, including bad parameters, is logged and reported like a PIM failure,
        // with status 5.
        e.printStackTrace();
        PlaybackService.getInstance().request(this.callback, this.requestId, (byte)5, (byte)1, e.getMessage());
      }
    }
    finally
    {
    }
  }

  /**
   * Must list exactly the same command strings that run() dispatches on. Otherwise a command could
   * be accepted but never handled.
   */
  static boolean isKnownCommand(String command)
  {
    return (command.equals("addressbook.findContacts")) || (command.equals("addressbook.addContact")) || (command.equals("addressbook.updateContact")) || (command.equals("addressbook.deleteContact")) || (command.equals("addressbook.deleteAllContacts")) || (command.equals("addressbook.contactsCount"));
  }

  /**
   * Stores the inputs only. Parsing and the PIM work are deferred to run(), so they happen on the
   * command's own thread.
   */
  public AddressBookCommand(CallbackTarget callback, int requestId, String command, Vector params)
  {
    this.requestId = requestId;
    this.callback = callback;
    this.command = command;
    this.params = params;
  }

  /**
   * Opens the list read-only, collects every contact matching the pattern, and returns one page of
   * them as a JSON array of objects.
   */
  private void findContacts() throws PIMException
  {
    String values = "[";
    ContactList list = (ContactList)this.pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
    Contact pattern = buildContact(list);
    Vector matches = findMatches(list, pattern);
    // endIndex is inclusive. Example: 10 matches with startIndex 2 and endIndex 4 returns indices
    // 2, 3 and 4. With the default endIndex, last becomes 9.
    int first = Math.max(0, this.startIndex);
    // With no matches, last is -1, so the loop never runs. A startIndex past the last match also
    // gives an empty page. Both cases reply "No contact found".
    int last = Math.min(matches.size() - 1, this.endIndex);
    boolean found = false;
    StringEscaper stringEscaper = StringEscaper.getInstance();
    for (int n = first; n <= last; n++)
    {
      found = true;
      Contact contact = (Contact)matches.elementAt(n);

      String id = getField(list, contact, Contact.UID);
      String name = getField(list, contact, Contact.NAME);
      String nickName = getField(list, contact, Contact.NICKNAME);
      String address = getField(list, contact, Contact.ADDR);
      String title = getField(list, contact, Contact.TITLE);
      String photo = getField(list, contact, Contact.PHOTO_URL);
      String telephone = getField(list, contact, Contact.TEL);
      String mobilePhone = getField(list, contact, Contact.TEL, Contact.ATTR_MOBILE);
      String homePhone = getField(list, contact, Contact.TEL, Contact.ATTR_HOME);
      String workPhone = getField(list, contact, Contact.TEL, Contact.ATTR_WORK);
      String mailAddress = getField(list, contact, Contact.EMAIL);
      String company = getField(list, contact, Contact.ORG);
      String comma = "";
      // values starts as "[", so a length above 1 means one object is already written and the next
      // needs a leading comma.
      if (values.length() > 1)
      {
        comma = ",";
      }
      // The email value is written twice, under "email" and under "mail", matching the two
      // parameter keys parseParams accepts. Missing fields appear as "" because getField never
      // returns null.
      values = values + comma + "{" + (new StringBuffer()).append("\"id\":\"").append(stringEscaper.escape(id)).append("\",").append("\"name\":\"").append(stringEscaper.escape(name)).append("\",").append("\"nickName\":\"").append(stringEscaper.escape(nickName)).append("\",").append("\"title\":\"").append(stringEscaper.escape(title)).append("\",").append("\"address\":\"").append(stringEscaper.escape(address)).append("\",").append("\"photo\":\"").append(stringEscaper.escape(photo)).append("\",").append("\"telephone\":\"").append(stringEscaper.escape(telephone)).append("\",").append("\"mobilePhone\":\"").append(stringEscaper.escape(mobilePhone)).append("\",").append("\"homePhone\":\"").append(stringEscaper.escape(homePhone)).append("\",").append("\"workPhone\":\"").append(stringEscaper.escape(workPhone)).append("\",").append("\"email\":\"").append(stringEscaper.escape(mailAddress)).append("\",").append("\"mail\":\"").append(stringEscaper.escape(mailAddress)).append("\",").append("\"company\":\"").append(stringEscaper.escape(company)).append("\"").toString() + "}";
    }
    list.close();
    values = values + "]";
    // found is true only if at least one contact was written, so an empty page is reported with
    // status 4 rather than as "[]".
    if (found)
    {
      PlaybackService.getInstance().request(this.callback, this.requestId, (byte)0, (byte)0, values);
    }
    else
    {
      PlaybackService.getInstance().request(this.callback, this.requestId, (byte)4, (byte)1, "No contact found");
    }
  }

  /**
   * Returns null both when the list does not support this slot and when the slot is empty.
   * joinNames treats either result as an empty part.
   */
  private String getArrayElement(ContactList contactList, String[] array, int field, int arrayElement)
  {
    if ((contactList.isSupportedArrayElement(field, arrayElement)) && (array[arrayElement] != null))
    {
      return array[arrayElement];
    }
    return null;
  }

  /**
   * Reads pairs (key at 2n, value at 2n+1). With an odd number of elements the last, unpaired one
   * is ignored: 5 elements give 2 pairs. Unknown keys are skipped, and a repeated key keeps its
   * last value.
   */
  private void parseParams()
  {
    int numParams = this.params.size() / 2;
    for (int n = 0; n < numParams; n++)
    {
      String field = (String)this.params.elementAt(n * 2);
      String value = (String)this.params.elementAt(n * 2 + 1);
      // hands each key/value pair to the base command first
      assign(field, value);
      // "mail" and "email" both fill email. startIndex and endIndex are parsed as ints and throw
      // on non-numeric text.
      if (field.equals("id"))
        this.id = value;
      else if (field.equals("name"))
        this.name = value;
      else if (field.equals("nickName"))
        this.nickName = value;
      else if (field.equals("address"))
        this.address = value;
      else if (field.equals("photo"))
        this.photo = value;
      else if (field.equals("telephone"))
        this.telephone = value;
      else if (field.equals("mail"))
        this.email = value;
      else if (field.equals("email"))
        this.email = value;
      else if (field.equals("mobilePhone"))
        this.mobilePhone = value;
      else if (field.equals("homePhone"))
        this.homePhone = value;
      else if (field.equals("workPhone"))
        this.workPhone = value;
      else if (field.equals("company"))
        this.company = value;
      else if (field.equals("title"))
        this.title = value;
      else if (field.equals("startIndex"))
        this.startIndex = Integer.parseInt(value);
      else if (field.equals("endIndex"))
        this.endIndex = Integer.parseInt(value);
    }
  }

  /**
   * Puts a space between the parts only when both are non-empty. Examples: ("Ann","Lee") gives
   * "Ann Lee", ("Ann","") gives "Ann", ("","Lee") gives "Lee". A null part counts as empty.
   */
  private String joinNames(String firstName, String lastName)
  {
    // A null lastName returns firstName alone (or ""). Example: ("Ann", null) gives "Ann".
    String name = (firstName == null) ? "" : firstName;
    if (lastName != null)
    {
      if ((name != null) && (!name.equals("")) && (!lastName.equals("")))
      {
        name = name + " ";
      }
      name = name + lastName;
    }
    return name;
  }

  /**
   * Turns one PIM field into a single string and never returns null: any exception or missing
   * value yields "". NAME and ADDR are rebuilt from their arrays, and phone types get the fallback
   * rule below.
   */
  private String getField(ContactList contactList, Contact contact, int fieldId, int attributes)
  {
    int attr;
    try
    {
      String fieldString;
      // Only the first NAME value is read: given name, then family name, joined by joinNames.
      // Example: given "Ann", family "Lee" gives "Ann Lee".
      if (fieldId == Contact.NAME)
      {
        String[] nameFields = null;
        String lastName = "";
        String firstName = "";
        if (contact.countValues(Contact.NAME) > 0)
        {
          nameFields = contact.getStringArray(Contact.NAME, 0);
          firstName = getArrayElement(contactList, nameFields, Contact.NAME, Contact.NAME_GIVEN);
          lastName = getArrayElement(contactList, nameFields, Contact.NAME, Contact.NAME_FAMILY);
          fieldString = joinNames(firstName, lastName);
        }
        else
        {
          fieldString = "";
        }
        return fieldString;
      }
      // Joins the first ADDR value's slots in a fixed order: locality, extra, country, postal
      // code, PO box, region, street. Empty or unsupported slots are skipped, so no double spaces
      // appear. Example: locality "Paris" and street "1 Rue X" give "Paris 1 Rue X".
      if (fieldId == Contact.ADDR)
      {
        String[] addressFields = null;
        String localityName = "";
        String countryName = "";
        String extendedAddress = "";
        String postalCode = "";
        String pobox = "";
        String region = "";
        String streetAddress = "";
        if (contact.countValues(Contact.ADDR) > 0)
        {
          addressFields = contact.getStringArray(Contact.ADDR, 0);
          localityName = getArrayElement(contactList, addressFields, Contact.ADDR, Contact.ADDR_LOCALITY);
          extendedAddress = getArrayElement(contactList, addressFields, Contact.ADDR, Contact.ADDR_EXTRA);
          countryName = getArrayElement(contactList, addressFields, Contact.ADDR, Contact.ADDR_COUNTRY);
          postalCode = getArrayElement(contactList, addressFields, Contact.ADDR, Contact.ADDR_POSTALCODE);
          pobox = getArrayElement(contactList, addressFields, Contact.ADDR, Contact.ADDR_POBOX);
          region = getArrayElement(contactList, addressFields, Contact.ADDR, Contact.ADDR_REGION);
          streetAddress = getArrayElement(contactList, addressFields, Contact.ADDR, Contact.ADDR_STREET);
          fieldString = joinNames(localityName, extendedAddress);
          fieldString = joinNames(fieldString, countryName);
          fieldString = joinNames(fieldString, postalCode);
          fieldString = joinNames(fieldString, pobox);
          fieldString = joinNames(fieldString, region);
          fieldString = joinNames(fieldString, streetAddress);
        }
        else
        {
          fieldString = "";
        }
        return fieldString;
      }
      if (fieldId == Contact.TEL)
      {
        // If TEL is unsupported or has no values, a typed request falls through to the general
        // loop below, which then also yields "". A plain ATTR_NONE request also skips these
        // branches and gets the first TEL value.
        if ((contactList.isSupportedField(fieldId)) && (contact.countValues(Contact.TEL) > 0))
        {
          int count;
          // For a typed phone, prefer the first value carrying that attribute bit, then the first
          // value with no attributes at all, and otherwise return "". The same rule is repeated
          // below for home and work phones.
          if (attributes == Contact.ATTR_MOBILE)
          {
            count = contact.countValues(fieldId);
            for (int j = 0; j < count; j++)
            {
              attr = contact.getAttributes(fieldId, j);
              if ((attr & Contact.ATTR_MOBILE) != 0)
              {
                return contact.getString(fieldId, j);
              }
            }
            // Because of this fallback, a pattern built only from a telephone parameter also
            // reports that number as its mobile, home and work phone. Example: telephone "555"
            // makes all four pattern phone values "555" in findMatches.
            for (int j = 0; j < count; j++)
            {
              attr = contact.getAttributes(fieldId, j);
              if (attr == PIMItem.ATTR_NONE)
                return contact.getString(fieldId, j);
            }
            return new String("");
          }
          if (attributes == Contact.ATTR_HOME)
          {
            count = contact.countValues(fieldId);
            for (int j = 0; j < count; j++)
            {
              attr = contact.getAttributes(fieldId, j);
              if ((attr & Contact.ATTR_HOME) != 0)
              {
                return contact.getString(fieldId, j);
              }
            }
            for (int j = 0; j < count; j++)
            {
              attr = contact.getAttributes(fieldId, j);
              if (attr == PIMItem.ATTR_NONE)
                return contact.getString(fieldId, j);
            }
            return new String("");
          }
          if (attributes == Contact.ATTR_WORK)
          {
            count = contact.countValues(fieldId);
            for (int j = 0; j < count; j++)
            {
              attr = contact.getAttributes(fieldId, j);
              if ((attr & Contact.ATTR_WORK) != 0)
              {
                return contact.getString(fieldId, j);
              }
            }
            for (int j = 0; j < count; j++)
            {
              attr = contact.getAttributes(fieldId, j);
              if (attr == PIMItem.ATTR_NONE)
                return contact.getString(fieldId, j);
            }
            return new String("");
          }
        }
      }
      // Covers UID, nickname, photo, email, organisation, title, plain telephone and typed phones
      // that found no TEL values.
      if (contactList.isSupportedField(fieldId))
      {
        int count = contact.countValues(fieldId);
        for (int j = 0; j < count; j++)
        {
          attr = contact.getAttributes(fieldId, j);
          // With ATTR_NONE the first value is taken. Otherwise it is the first value sharing
          // any attribute bit with the request.
          if ((attributes == PIMItem.ATTR_NONE) || ((attr & attributes) != 0))
          {
            return contact.getString(fieldId, j);
          }
        }
      }
    }
    catch (Exception e)
    {
    }
    // Reached when the field is unsupported, has no matching value, or an exception was swallowed
    // above.
    return new String("");
  }

  /**
   * Stores one string value on a contact. Every exception is swallowed, so an unsupported or
   * rejected value is simply not stored and the caller gets no signal.
   */
  private void setField(ContactList contactList, Contact contact, int fieldId, int attributes, String value)
  {
    try
    {
      // For NAME, setNameField writes the given/family array.
      if (fieldId == Contact.NAME)
      {
        if (contactList.isSupportedField(Contact.NAME))
        {
          setNameField(contactList, contact, value);
        }
        return;
      }
      if (fieldId == Contact.ADDR)
      {
        // The address is kept whole in the street slot, which getField joins back alone.
        if (contactList.isSupportedField(Contact.ADDR))
        {
          // The array is sized by the list, and all slots but street stay null. Writing index 0
          // replaces any earlier address array completely.
          String[] addressFields = new String[contactList.stringArraySize(Contact.ADDR)];
          addressFields[Contact.ADDR_STREET] = value;
          if (contact.countValues(Contact.ADDR) == 0)
          {
            contact.addStringArray(Contact.ADDR, PIMItem.ATTR_NONE, addressFields);
          }
          else
          {
            contact.setStringArray(Contact.ADDR, 0, PIMItem.ATTR_NONE, addressFields);
          }
        }
        return;
      }
      // Replaces the first value whose attributes equal the requested ones exactly, or appends a
      // new value. Example: setting a mobile phone on a contact that has a TEL value with
      // ATTR_MOBILE overwrites it. A contact with only an ATTR_NONE TEL value gets a second TEL
      // value.
      if (contactList.isSupportedField(fieldId))
      {
        int count = contact.countValues(fieldId);
        for (int j = 0; j < count; j++)
        {
          int attr = contact.getAttributes(fieldId, j);
          if (attr == attributes)
          {
            contact.setString(fieldId, j, attributes, value);
            return;
          }
        }
        contact.addString(fieldId, attributes, value);
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Shorthand for untyped lookups: with ATTR_NONE the general path takes the first value of the
   * field.
   */
  private String getField(ContactList contactList, Contact contact, int fieldId)
  {
    return getField(contactList, contact, fieldId, PIMItem.ATTR_NONE);
  }

  /**
   * Splits at the first space: "Mary Ann Lee" gives given name "Mary" and family name "Ann Lee".
   * "Mary" alone sets only the given name. The name must be non-null.
   */
  private void setNameField(ContactList contactList, Contact contact, String name)
  {
    String firstName = name;
    String lastName = null;
    int i = name.indexOf(" ");
    if (i >= 0)
    {
      firstName = name.substring(0, i);
      lastName = name.substring(i + 1);
    }
    // Array length comes from the list. Slots other than given and family stay null, and index 0
    // is replaced whole or added if the contact has no name yet.
    String[] nameFields = new String[contactList.stringArraySize(Contact.NAME)];
    nameFields[Contact.NAME_GIVEN] = firstName;
    if (lastName != null)
    {
      nameFields[Contact.NAME_FAMILY] = lastName;
    }
    if (contact.countValues(Contact.NAME) == 0)
    {
      contact.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, nameFields);
    }
    else
    {
      contact.setStringArray(Contact.NAME, 0, PIMItem.ATTR_NONE, nameFields);
    }
  }

  /**
   * Removes every contact, then replies "OK" with status 0.
   */
  private void deleteAllContacts() throws PIMException
  {
    ContactList contactList = (ContactList)this.pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);

    boolean empty = false;
    // A fresh enumeration is taken after each removal. Nothing is removed while an enumeration
    // from before a removal is still being read. The loop ends when a new enumeration is empty.
    while (!empty) {
      Enumeration e = contactList.items();
      if (!e.hasMoreElements()) {
        empty = true;
      }
      else {
        Contact contact = (Contact)e.nextElement();
        contactList.removeContact(contact);
      }
    }

    contactList.close();
    PlaybackService.getInstance().request(this.callback, this.requestId, (byte)0, (byte)1, "OK");
  }

  /**
   * Counts the stored contacts by walking the enumeration once.
   */
  private void contactsCount() throws PIMException
  {
    ContactList contactList = (ContactList)this.pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);

    int cpt = 0;
    Enumeration items = contactList.items();
    while (items.hasMoreElements()) {
      items.nextElement();
      cpt++;
    }

    contactList.close();
    // The count is sent as decimal text, for example "12", with second status byte 2.
    PlaybackService.getInstance().request(this.callback, this.requestId, (byte)0, (byte)2, "" + cpt);
  }

  /**
   * Creates, fills and commits a new contact, then replies with its UID.
   */
  private void addContact() throws PIMException
  {
    ContactList contactList = (ContactList)this.pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
    Contact contact = contactList.createContact();
    setFields(contactList, contact);
    // The UID is read only after commit. The reply carries "" when the list does not support UID.
    contact.commit();
    String id = "";
    if (contactList.isSupportedField(Contact.UID))
    {
      id = contact.getString(Contact.UID, 0);
    }
    contactList.close();
    PlaybackService.getInstance().request(this.callback, this.requestId, (byte)0, (byte)1, id);
  }

  /**
   * Finds the contact whose first UID equals id, applies the supplied fields and commits. Only the
   * first match is changed.
   */
  private void updateContact() throws PIMException
  {
    // Without an id there is nothing to look up, so "Not found." is sent before the list is even
    // opened.
    if (this.id == null)
    {
      PlaybackService.getInstance().request(this.callback, this.requestId, (byte)5, (byte)1, "Not found.");
      return;
    }
    ContactList contactList = (ContactList)this.pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
    Enumeration items = contactList.items();
    while (items.hasMoreElements()) {
      Contact contact = (Contact)items.nextElement();
      // Compares the exact first UID value, with no wildcard matching, unlike findMatches.
      if (contact.getString(Contact.UID, 0).equals(this.id))
      {
        setFields(contactList, contact);
        contact.commit();
        PlaybackService.getInstance().request(this.callback, this.requestId, (byte)0, (byte)1, "OK");
        contactList.close();
        return;
      }
    }
    // Reached only after every contact was checked without a match. The list is closed after the
    // reply on both paths.
    PlaybackService.getInstance().request(this.callback, this.requestId, (byte)5, (byte)1, "Not found.");
    contactList.close();
  }

  /**
   * Removes at most one contact: the first one the list itself reports as matching the pattern.
   */
  private void deleteContact() throws PIMException
  {
    ContactList contactList = (ContactList)this.pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
    Contact pattern = buildContact(contactList);
    // Unlike findContacts, matching here is done by the list's items(pattern) and not by
    // findMatches. Any other matches stay untouched.
    Enumeration contactsToDelete = contactList.items(pattern);
    if (contactsToDelete.hasMoreElements()) {
      Contact contact = (Contact)contactsToDelete.nextElement();
      contactList.removeContact(contact);
      PlaybackService.getInstance().request(this.callback, this.requestId, (byte)0, (byte)1, "OK");
    }
    else {
      PlaybackService.getInstance().request(this.callback, this.requestId, (byte)5, (byte)1, "Not found.");
    }
    contactList.close();
  }

  /**
   * Returns, in enumeration order, the contacts for which WildcardMatcher.matches accepts every
   * field against the pattern. findContacts then takes its page from this vector by index.
   */
  Vector findMatches(ContactList contactList, Contact pattern) throws PIMException {
    Vector results = new Vector();

    Enumeration items = contactList.items();
    while (items.hasMoreElements()) {
      Contact contactToMatchWith = (Contact)items.nextElement();

      boolean same = true;

      // The pattern's values come from the same getField rules as the stored contact's. A field
      // absent from the pattern therefore compares as "", and both sides are flattened the same
      // way.
      String idVal = getField(contactList, contactToMatchWith, Contact.UID);
      String patternIdVal = getField(contactList, pattern, Contact.UID);
      if (!WildcardMatcher.matches(idVal, patternIdVal))
      {
        same = false;
      }
      else
      {
        String nameVal = getField(contactList, contactToMatchWith, Contact.NAME);
        String patternNameVal = getField(contactList, pattern, Contact.NAME);
        if (!WildcardMatcher.matches(nameVal, patternNameVal))
        {
          same = false;
        }
        else
        {
          String nickNameVal = getField(contactList, contactToMatchWith, Contact.NICKNAME);
          String patternNickNameVal = getField(contactList, pattern, Contact.NICKNAME);
          if (!WildcardMatcher.matches(nickNameVal, patternNickNameVal))
          {
            same = false;
          }
          else
          {
            String addressVal = getField(contactList, contactToMatchWith, Contact.ADDR);
            // The address is the one field compared against addressValue instead of the pattern,
            // because buildContact never puts ADDR on the pattern.
            if (!WildcardMatcher.matches(addressVal, this.addressValue))
            {
              same = false;
            }
            else
            {
              String photoVal = getField(contactList, contactToMatchWith, Contact.PHOTO_URL);
              String patternPhotoVal = getField(contactList, pattern, Contact.PHOTO_URL);
              if (!WildcardMatcher.matches(photoVal, patternPhotoVal))
              {
                same = false;
              }
              else
              {
                String telephoneVal = getField(contactList, contactToMatchWith, Contact.TEL);
                String patternTelephoneVal = getField(contactList, pattern, Contact.TEL);
                if (!WildcardMatcher.matches(telephoneVal, patternTelephoneVal))
                {
                  same = false;
                }
                else
                {
                  String emailAddressVal = getField(contactList, contactToMatchWith, Contact.EMAIL);
                  String patternEmailAddressVal = getField(contactList, pattern, Contact.EMAIL);
                  if (!WildcardMatcher.matches(emailAddressVal, patternEmailAddressVal))
                  {
                    same = false;
                  }
                  else
                  {
                    // Typed phones use the fallback rule of getField on both sides. A stored
                    // contact with only an untyped number therefore offers that number as its
                    // mobile, home and work phone.
                    String mobilePhoneVal = getField(contactList, contactToMatchWith, Contact.TEL, Contact.ATTR_MOBILE);
                    String patternMobilePhoneVal = getField(contactList, pattern, Contact.TEL, Contact.ATTR_MOBILE);
                    if (!WildcardMatcher.matches(mobilePhoneVal, patternMobilePhoneVal))
                    {
                      same = false;
                    }
                    else
                    {
                      String homePhoneVal = getField(contactList, contactToMatchWith, Contact.TEL, Contact.ATTR_HOME);
                      String patternHomePhoneVal = getField(contactList, pattern, Contact.TEL, Contact.ATTR_HOME);
                      if (!WildcardMatcher.matches(homePhoneVal, patternHomePhoneVal))
                      {
                        same = false;
                      }
                      else
                      {
                        String workPhoneVal = getField(contactList, contactToMatchWith, Contact.TEL, Contact.ATTR_WORK);
                        String patternWorkPhoneVal = getField(contactList, pattern, Contact.TEL, Contact.ATTR_WORK);
                        if (!WildcardMatcher.matches(workPhoneVal, patternWorkPhoneVal))
                        {
                          same = false;
                        }
                        else
                        {
                          String companyVal = getField(contactList, contactToMatchWith, Contact.ORG);
                          String patternCompanyVal = getField(contactList, pattern, Contact.ORG);
                          if (!WildcardMatcher.matches(companyVal, patternCompanyVal))
                          {
                            same = false;
                          }
                          else
                          {
                            String titleVal = getField(contactList, contactToMatchWith, Contact.TITLE);
                            String patternTitleVal = getField(contactList, pattern, Contact.TITLE);
                            if (!WildcardMatcher.matches(titleVal, patternTitleVal))
                            {
                              same = false;
                            } else {
                              if (same == true) {
                                // Reached only when all twelve comparisons accepted the contact.
                                // The fields are checked in order, and the first rejection skips
                                // the rest.
                                results.addElement(contactToMatchWith);
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // An empty vector is returned when nothing matches or the list has no contacts, and
    // findContacts then reports "No contact found".
    return results;
  }
}
