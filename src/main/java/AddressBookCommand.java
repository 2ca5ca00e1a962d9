import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * Runs one address-book request, named by command, on its own thread. Every handler reports back
 * through PlaybackService.sendResult, tagged with requestId so the caller can pair the answer with
 * its request.
 */
public class AddressBookCommand extends BridgeCommand
  implements Runnable
{
  private String command;
  private int requestId;
  private String id = null;
  private String name = null;
  private String nickName = null;
  private String address = null;
  /**
   * Unlike the other fields, this one starts as "" and not null. findMatches passes it to
   * WildcardMatcher as the address pattern even when no address was given.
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
  private int startIndex = 0;
  /**
   * This is Integer.MAX_VALUE, so when no endIndex parameter is given there is no upper bound on
   * the results page.
   */
  private int endIndex = 2147483647;

  private CallbackTarget callback;
  private Vector params;
  private PIM pim;
  private void setFields(ContactList contactList, Contact contact)
  {
    if (this.name != null)
    {
      setField(contactList, contact, 106, 0, this.name);
    }
    if (this.nickName != null)
    {
      setField(contactList, contact, 107, 0, this.nickName);
    }
    if (this.address != null)
    {
      setField(contactList, contact, 100, 0, this.address);
    }
    if (this.photo != null)
    {
      setField(contactList, contact, 111, 0, this.photo);
    }
    if (this.telephone != null)
    {
      setField(contactList, contact, 115, 0, this.telephone);
    }
    if (this.email != null)
    {
      setField(contactList, contact, 103, 0, this.email);
    }
    if (this.mobilePhone != null)
    {
      setField(contactList, contact, 115, 16, this.mobilePhone);
    }
    if (this.homePhone != null)
    {
      setField(contactList, contact, 115, 8, this.homePhone);
    }
    if (this.workPhone != null)
    {
      setField(contactList, contact, 115, 512, this.workPhone);
    }
    if (this.company != null)
    {
      setField(contactList, contact, 109, 0, this.company);
    }
    if (this.title != null)
    {
      setField(contactList, contact, 116, 0, this.title);
    }
  }

  private Contact buildContact(ContactList contactList)
  {
    Contact contact = contactList.createContact();
    if ((this.id != null) && (contactList.isSupportedField(117)))
    {
      contact.addString(117, 0, this.id);
    }
    if ((this.name != null) && (contactList.isSupportedField(106)))
    {
      // The name goes through setField so it is split into first and last name the same way a
      // stored contact is. The other fields are added as single strings.
      setField(contactList, contact, 106, 0, this.name);
    }
    if ((this.nickName != null) && (contactList.isSupportedField(107)))
    {
      contact.addString(107, 0, this.nickName);
    }
    // The address is not written into the pattern contact. It is copied to addressValue and
    // compared as a plain string in findMatches, so the pattern's own address field is never
    // consulted.
    if ((this.address != null) && (contactList.isSupportedField(100)))
    {
      this.addressValue = this.address;
    }
    if ((this.photo != null) && (contactList.isSupportedField(111)))
    {
      contact.addString(111, 0, this.photo);
    }
    if ((this.telephone != null) && (contactList.isSupportedField(115)))
    {
      contact.addString(115, 0, this.telephone);
    }
    if ((this.email != null) && (contactList.isSupportedField(103)))
    {
      contact.addString(103, 0, this.email);
    }
    if ((this.mobilePhone != null) && (contactList.isSupportedField(115)))
    {
      contact.addString(115, 16, this.mobilePhone);
    }
    if ((this.homePhone != null) && (contactList.isSupportedField(115)))
    {
      contact.addString(115, 8, this.homePhone);
    }
    if ((this.workPhone != null) && (contactList.isSupportedField(115)))
    {
      contact.addString(115, 512, this.workPhone);
    }
    if ((this.company != null) && (contactList.isSupportedField(109)))
    {
      contact.addString(109, 0, this.company);
    }
    if ((this.title != null) && (contactList.isSupportedField(116)))
    {
      contact.addString(116, 0, this.title);
    }
    return contact;
  }

  public void run()
  {
    try
    {
      try
      {
        this.pim = PIM.getInstance();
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
        // A command that matches none of the branches sends no result here. Keep this chain in
        // step with isKnownCommand.
        dispatchIfAsync();
      }
      catch (PIMException e)
      {
        // PIMException and any other failure share status 5. A SecurityException, raised when
        // access to the contact list is refused, is reported separately with status 2.
        PlaybackService.getInstance().request(this.callback, this.requestId, (byte)5, (byte)1, e.getMessage());
      }
      catch (SecurityException e)
      {
        PlaybackService.getInstance().request(this.callback, this.requestId, (byte)2, (byte)1, e.getMessage());
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // This also catches a NumberFormatException from parseParams when startIndex or endIndex
        // is not numeric.
        PlaybackService.getInstance().request(this.callback, this.requestId, (byte)5, (byte)1, e.getMessage());
      }
    }
    finally
    {
    }
  }

  static boolean isKnownCommand(String command)
  {
    return (command.equals("addressbook.findContacts")) || (command.equals("addressbook.addContact")) || (command.equals("addressbook.updateContact")) || (command.equals("addressbook.deleteContact")) || (command.equals("addressbook.deleteAllContacts")) || (command.equals("addressbook.contactsCount"));
  }

  public AddressBookCommand(CallbackTarget callback, int requestId, String command, Vector params)
  {
    this.requestId = requestId;
    this.callback = callback;
    this.command = command;
    this.params = params;
  }

  private void findContacts() throws PIMException
  {
    String values = "[";
    ContactList list = (ContactList)this.pim.openPIMList(1, 1);
    Contact pattern = buildContact(list);
    Vector matches = findMatches(list, pattern);
    // Clamp the requested range to the matches that exist. Example: 5 matches, startIndex 2,
    // endIndex 10 gives indices 2 to 4. With no matches, last is -1, the loop never runs, and "No
    // contact found" is sent.
    int first = Math.max(0, this.startIndex);
    int last = Math.min(matches.size() - 1, this.endIndex);
    boolean found = false;
    StringEscaper stringEscaper = StringEscaper.getInstance();
    for (int n = first; n <= last; n++)
    {
      found = true;
      Contact contact = (Contact)matches.elementAt(n);

      String id = getField(list, contact, 117);
      String name = getField(list, contact, 106);
      String nickName = getField(list, contact, 107);
      String address = getField(list, contact, 100);
      String title = getField(list, contact, 116);
      String photo = getField(list, contact, 111);
      String telephone = getField(list, contact, 115);
      String mobilePhone = getField(list, contact, 115, 16);
      String homePhone = getField(list, contact, 115, 8);
      String workPhone = getField(list, contact, 115, 512);
      String mailAddress = getField(list, contact, 103);
      String company = getField(list, contact, 109);
      String comma = "";
      // values always starts with "[", so a length above 1 means an earlier object exists and a
      // separator is needed.
      if (values.length() > 1)
      {
        comma = ",";
      }
      // The email value is written under both "email" and "mail", matching the two keys that
      // parseParams accepts.
      values = values + comma + "{" + (new StringBuffer()).append("\"id\":\"").append(stringEscaper.escape(id)).append("\",").append("\"name\":\"").append(stringEscaper.escape(name)).append("\",").append("\"nickName\":\"").append(stringEscaper.escape(nickName)).append("\",").append("\"title\":\"").append(stringEscaper.escape(title)).append("\",").append("\"address\":\"").append(stringEscaper.escape(address)).append("\",").append("\"photo\":\"").append(stringEscaper.escape(photo)).append("\",").append("\"telephone\":\"").append(stringEscaper.escape(telephone)).append("\",").append("\"mobilePhone\":\"").append(stringEscaper.escape(mobilePhone)).append("\",").append("\"homePhone\":\"").append(stringEscaper.escape(homePhone)).append("\",").append("\"workPhone\":\"").append(stringEscaper.escape(workPhone)).append("\",").append("\"email\":\"").append(stringEscaper.escape(mailAddress)).append("\",").append("\"mail\":\"").append(stringEscaper.escape(mailAddress)).append("\",").append("\"company\":\"").append(stringEscaper.escape(company)).append("\"").toString() + "}";
    }
    list.close();
    values = values + "]";
    if (found)
    {
      PlaybackService.getInstance().request(this.callback, this.requestId, (byte)0, (byte)0, values);
    }
    else
    {
      PlaybackService.getInstance().request(this.callback, this.requestId, (byte)4, (byte)1, "No contact found");
    }
  }

  private String getArrayElement(ContactList contactList, String[] array, int field, int arrayElement)
  {
    // Returns null when the list does not support this array slot or the slot holds no value.
    if ((contactList.isSupportedArrayElement(field, arrayElement)) && (array[arrayElement] != null))
    {
      return array[arrayElement];
    }
    return null;
  }

  private void parseParams()
  {
    // params alternates key, value, key, value. An odd trailing key has no value and is ignored. A
    // repeated key overwrites the earlier one, and "mail" and "email" both set email, so the later
    // of the two wins.
    int numParams = this.params.size() / 2;
    for (int n = 0; n < numParams; n++)
    {
      String field = (String)this.params.elementAt(n * 2);
      String value = (String)this.params.elementAt(n * 2 + 1);
      // hands each key/value pair to the base command first
      assign(field, value);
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

  private String getField(ContactList contactList, Contact contact, int fieldId, int attributes)
  {
    int attr;
    try
    {
      String fieldString;
      if (fieldId == 106)
      {
        String[] nameFields = null;
        String lastName = "";
        String firstName = "";
        if (contact.countValues(106) > 0)
        {
          nameFields = contact.getStringArray(106, 0);
          // Slot 1 holds the first name and slot 0 the last name, the same layout setNameField
          // writes.
          firstName = getArrayElement(contactList, nameFields, 106, 1);
          lastName = getArrayElement(contactList, nameFields, 106, 0);
          fieldString = joinNames(firstName, lastName);
        }
        else
        {
          fieldString = "";
        }
        return fieldString;
      }
      if (fieldId == 100)
      {
        String[] addressFields = null;
        String localityName = "";
        String countryName = "";
        String extendedAddress = "";
        String postalCode = "";
        String pobox = "";
        String region = "";
        String streetAddress = "";
        if (contact.countValues(100) > 0)
        {
          addressFields = contact.getStringArray(100, 0);
          localityName = getArrayElement(contactList, addressFields, 100, 3);
          extendedAddress = getArrayElement(contactList, addressFields, 100, 1);
          countryName = getArrayElement(contactList, addressFields, 100, 6);
          postalCode = getArrayElement(contactList, addressFields, 100, 5);
          pobox = getArrayElement(contactList, addressFields, 100, 0);
          region = getArrayElement(contactList, addressFields, 100, 4);
          streetAddress = getArrayElement(contactList, addressFields, 100, 2);
          // The address parts are joined with spaces in this fixed order: locality, extended,
          // country, postal code, PO box, region, street.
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
      if (fieldId == 115)
      {
        if ((contactList.isSupportedField(fieldId)) && (contact.countValues(115) > 0))
        {
          int count;
          // For a typed phone, prefer the first value carrying that attribute bit, then the first
          // value with no attributes at all, and otherwise return "". The same rule is repeated
          // below for 8 and 512.
          if (attributes == 16)
          {
            count = contact.countValues(fieldId);
            for (int j = 0; j < count; j++)
            {
              attr = contact.getAttributes(fieldId, j);
              if ((attr & 0x10) != 0)
              {
                return contact.getString(fieldId, j);
              }
            }
            for (int j = 0; j < count; j++)
            {
              attr = contact.getAttributes(fieldId, j);
              if (attr == 0)
                return contact.getString(fieldId, j);
            }
            return new String("");
          }
          if (attributes == 8)
          {
            count = contact.countValues(fieldId);
            for (int j = 0; j < count; j++)
            {
              attr = contact.getAttributes(fieldId, j);
              if ((attr & 0x8) != 0)
              {
                return contact.getString(fieldId, j);
              }
            }
            for (int j = 0; j < count; j++)
            {
              attr = contact.getAttributes(fieldId, j);
              if (attr == 0)
                return contact.getString(fieldId, j);
            }
            return new String("");
          }
          if (attributes == 512)
          {
            count = contact.countValues(fieldId);
            for (int j = 0; j < count; j++)
            {
              attr = contact.getAttributes(fieldId, j);
              if ((attr & 0x200) != 0)
              {
                return contact.getString(fieldId, j);
              }
            }
            for (int j = 0; j < count; j++)
            {
              attr = contact.getAttributes(fieldId, j);
              if (attr == 0)
                return contact.getString(fieldId, j);
            }
            return new String("");
          }
        }
      }
      if (contactList.isSupportedField(fieldId))
      {
        int count = contact.countValues(fieldId);
        for (int j = 0; j < count; j++)
        {
          attr = contact.getAttributes(fieldId, j);
          // With attributes 0 the first value is taken. Otherwise it is the first value sharing
          // any attribute bit with the request.
          if ((attributes == 0) || ((attr & attributes) != 0))
          {
            return contact.getString(fieldId, j);
          }
        }
      }
    }
    catch (Exception localException)
    {
    }
    // Any exception while reading, such as an unsupported field or a bad index, also ends here
    // with "".
    return new String("");
  }

  /**
   * Overwrites the first value whose attributes equal the requested ones exactly, or appends a new
   * value if none does. Failures are swallowed, so a field the list rejects is silently left out.
   */
  private void setField(ContactList contactList, Contact contact, int fieldId, int attributes, String value)
  {
    try
    {
      if (fieldId == 106)
      {
        if (contactList.isSupportedField(106))
        {
          setNameField(contactList, contact, value);
        }
        return;
      }
      if (fieldId == 100)
      {
        // The address is kept whole in the street slot, which getField joins back alone.
        if (contactList.isSupportedField(100))
        {
          String[] addressFields = new String[contactList.stringArraySize(100)];
          addressFields[2] = value;
          if (contact.countValues(100) == 0)
          {
            contact.addStringArray(100, 0, addressFields);
          }
          else
          {
            contact.setStringArray(100, 0, 0, addressFields);
          }
        }
        return;
      }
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
    catch (Exception localException)
    {
    }
  }

  private String getField(ContactList contactList, Contact contact, int fieldId)
  {
    return getField(contactList, contact, fieldId, 0);
  }

  private void setNameField(ContactList contactList, Contact contact, String name)
  {
    String firstName = name;
    String lastName = null;
    // Splits at the first space only. "Mary Ann Lee" becomes first name "Mary" and last name "Ann
    // Lee". With no space, the whole string is the first name and the last-name slot stays empty.
    int i = name.indexOf(" ");
    if (i >= 0)
    {
      firstName = name.substring(0, i);
      lastName = name.substring(i + 1);
    }
    String[] nameFields = new String[contactList.stringArraySize(106)];
    nameFields[1] = firstName;
    if (lastName != null)
    {
      nameFields[0] = lastName;
    }
    // The contact keeps a single name value: it is added the first time and replaced at index 0
    // afterwards.
    if (contact.countValues(106) == 0)
    {
      contact.addStringArray(106, 0, nameFields);
    }
    else
    {
      contact.setStringArray(106, 0, 0, nameFields);
    }
  }

  private void deleteAllContacts() throws PIMException
  {
    ContactList contactList = (ContactList)this.pim.openPIMList(1, 3);

    boolean empty = false;
    // A fresh enumeration is taken after every removal, so no enumeration is ever advanced over a
    // list that has just changed. The loop ends only when items() comes back empty.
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

  private void contactsCount() throws PIMException
  {
    ContactList contactList = (ContactList)this.pim.openPIMList(1, 3);

    int cpt = 0;
    Enumeration items = contactList.items();
    while (items.hasMoreElements()) {
      items.nextElement();
      cpt++;
    }

    contactList.close();
    // The count is sent as decimal text with result type 2, where the other handlers use 1.
    PlaybackService.getInstance().request(this.callback, this.requestId, (byte)0, (byte)2, "" + cpt);
  }

  private void addContact() throws PIMException
  {
    ContactList contactList = (ContactList)this.pim.openPIMList(1, 3);
    Contact contact = contactList.createContact();
    setFields(contactList, contact);
    // The identifier is read only after commit(), because the contact takes its stored identity
    // when it is committed.
    contact.commit();
    String id = "";
    if (contactList.isSupportedField(117))
    {
      id = contact.getString(117, 0);
    }
    contactList.close();
    PlaybackService.getInstance().request(this.callback, this.requestId, (byte)0, (byte)1, id);
  }

  private void updateContact() throws PIMException
  {
    if (this.id == null)
    {
      PlaybackService.getInstance().request(this.callback, this.requestId, (byte)5, (byte)1, "Not found.");
      return;
    }
    ContactList contactList = (ContactList)this.pim.openPIMList(1, 3);
    Enumeration items = contactList.items();
    while (items.hasMoreElements()) {
      Contact contact = (Contact)items.nextElement();
      // Linear search by identifier. Only the first match is updated, and fields not given in
      // params keep their stored values.
      if (contact.getString(117, 0).equals(this.id))
      {
        // setFields writes only the fields that were supplied, so a partial update leaves the rest
        // of the contact untouched.
        setFields(contactList, contact);
        contact.commit();
        PlaybackService.getInstance().request(this.callback, this.requestId, (byte)0, (byte)1, "OK");
        contactList.close();
        return;
      }
    }
    PlaybackService.getInstance().request(this.callback, this.requestId, (byte)5, (byte)1, "Not found.");
    contactList.close();
  }

  private void deleteContact() throws PIMException
  {
    ContactList contactList = (ContactList)this.pim.openPIMList(1, 3);
    Contact pattern = buildContact(contactList);
    // This uses the list's own matching on the pattern, not WildcardMatcher, so its matching rules
    // can differ from findContacts. Only the first match is removed.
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
   * Keeps the contacts whose every field matches the pattern through WildcardMatcher. Fields are
   * checked in a fixed order, and the first mismatch skips the rest for that contact.
   */
  Vector findMatches(ContactList contactList, Contact pattern) throws PIMException {
    Vector results = new Vector();

    int nCount = 0;
    Enumeration items = contactList.items();
    while (items.hasMoreElements()) {
      Contact contactToMatchWith = (Contact)items.nextElement();

      boolean same = true;

      String idVal = getField(contactList, contactToMatchWith, 117);
      String patternIdVal = getField(contactList, pattern, 117);
      if (!WildcardMatcher.matches(idVal, patternIdVal))
      {
        same = false;
      }
      else
      {
        String nameVal = getField(contactList, contactToMatchWith, 106);
        String patternNameVal = getField(contactList, pattern, 106);
        if (!WildcardMatcher.matches(nameVal, patternNameVal))
        {
          same = false;
        }
        else
        {
          String nickNameVal = getField(contactList, contactToMatchWith, 107);
          String patternNickNameVal = getField(contactList, pattern, 107);
          if (!WildcardMatcher.matches(nickNameVal, patternNickNameVal))
          {
            same = false;
          }
          else
          {
            String addressVal = getField(contactList, contactToMatchWith, 100);
            // The address is matched against addressValue, not against the pattern contact,
            // because buildContact never stores the address in the pattern.
            if (!WildcardMatcher.matches(addressVal, this.addressValue))
            {
              same = false;
            }
            else
            {
              String photoVal = getField(contactList, contactToMatchWith, 111);
              String patternPhotoVal = getField(contactList, pattern, 111);
              if (!WildcardMatcher.matches(photoVal, patternPhotoVal))
              {
                same = false;
              }
              else
              {
                String telephoneVal = getField(contactList, contactToMatchWith, 115);
                String patternTelephoneVal = getField(contactList, pattern, 115);
                if (!WildcardMatcher.matches(telephoneVal, patternTelephoneVal))
                {
                  same = false;
                }
                else
                {
                  String emailAddressVal = getField(contactList, contactToMatchWith, 103);
                  String patternEmailAddressVal = getField(contactList, pattern, 103);
                  if (!WildcardMatcher.matches(emailAddressVal, patternEmailAddressVal))
                  {
                    same = false;
                  }
                  else
                  {
                    String mobilePhoneVal = getField(contactList, contactToMatchWith, 115, 16);
                    String patternMobilePhoneVal = getField(contactList, pattern, 115, 16);
                    if (!WildcardMatcher.matches(mobilePhoneVal, patternMobilePhoneVal))
                    {
                      same = false;
                    }
                    else
                    {
                      String homePhoneVal = getField(contactList, contactToMatchWith, 115, 8);
                      String patternHomePhoneVal = getField(contactList, pattern, 115, 8);
                      if (!WildcardMatcher.matches(homePhoneVal, patternHomePhoneVal))
                      {
                        same = false;
                      }
                      else
                      {
                        String workPhoneVal = getField(contactList, contactToMatchWith, 115, 512);
                        String patternWorkPhoneVal = getField(contactList, pattern, 115, 512);
                        if (!WildcardMatcher.matches(workPhoneVal, patternWorkPhoneVal))
                        {
                          same = false;
                        }
                        else
                        {
                          String companyVal = getField(contactList, contactToMatchWith, 109);
                          String patternCompanyVal = getField(contactList, pattern, 109);
                          if (!WildcardMatcher.matches(companyVal, patternCompanyVal))
                          {
                            same = false;
                          }
                          else
                          {
                            String titleVal = getField(contactList, contactToMatchWith, 116);
                            String patternTitleVal = getField(contactList, pattern, 116);
                            if (!WildcardMatcher.matches(titleVal, patternTitleVal))
                            {
                              same = false;
                            } else {
                              if (same == true) {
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
    return results;
  }
}
