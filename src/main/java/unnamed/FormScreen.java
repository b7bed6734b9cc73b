/*
 * Builds and runs one scrolling form screen: labels, text fields, masked fields, buttons, blank
 * separators and check options wrapped over several lines. The constructor fills a vector of
 * MenuItem rows chosen by the screen id, fits them under the title to find the visible window, and
 * picks the first row to focus. The move and scroll methods shift the selection and the window
 * bounds topIndex and bottomIndex, and set anchor to tell paint whether to lay rows out downward
 * from the top or upward from the bottom. fitItem is the height model for every layout pass, and
 * it must agree with the heights the draw helpers return. Row access and paint are synchronized on
 * the same form.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FormScreen{
    private final int tintR = 188;
    private final int tintG = 212;
    private final int tintB = 246;
    /**
     * Read from the screen width once, at construction; wrapped text is packed to this width, and
     * fields are drawn 20 pixels narrower.
     */
    private int contentWidth = MainCanvas.screenWidth - 6;
    private int fieldWidth = contentWidth - 20;
    /**
     * Rows in display order. Each MenuItem's type decides how it is measured, drawn and navigated:
     * 0 text field, 1 field shown as asterisks, 2 text line or label, 4 blank separator, 5 button,
     * 6 one line of a check option.
     */
    private Vector items;
    private int selectedIndex;
    /**
     * First and last rows of the visible window. After a layout pass bottomIndex can be the first
     * row that did not fit, so it may be only partly on screen.
     */
    private int topIndex;
    private int bottomIndex;
    // 0 = lay out from topIndex downwards, 1 = lay out from bottomIndex upwards
    private int anchor;
    /**
     * These metrics are static, so every FormScreen shares them, and each constructor overwrites
     * them from the current measuring font: the title, labels, fields and option lines are the
     * font height plus 2, and buttons are the font height plus 4.
     */
    public static int titleHeight;
    public static int buttonHeight;
    public static int separatorHeight = 3;
    public static int labelHeight;
    public static int fieldHeight;
    public static int rowHeight;
    public static int padding = 4;
    public String title;
    public int screenId;

    public FormScreen(String title, int screenId, String param){
        this.anchor = 0;
        this.selectedIndex = 0;
        this.topIndex = 0;
        this.bottomIndex = 0;
        this.items = new Vector();
        this.title = title;
        this.screenId = screenId;
        this.rowHeight = MainCanvas.measureGraphics.getFont().getHeight() + 2;
        this.fieldHeight = this.rowHeight;
        this.labelHeight = this.rowHeight;
        this.titleHeight = this.rowHeight;
        this.buttonHeight = MainCanvas.measureGraphics.getFont().getHeight() + 4;
        // Each case appends rows in the order they are shown, and an unlisted id gives an empty
        // form. Screens 12, 18, 35, 36 and 22 call methods on param, so it must not be null for
        // them.
        switch(screenId){
        case 14:
        	this.addWrappedText("Naw U Wishey Nihênît Be Name (SMS) Rewan Dkrê Bo Mobaîleket.");
        	 items.addElement(new MenuItem(false, null, 4, null));
        	addInputField("Jimarey Mobaîl", MainCanvas.pendingNumber);
            items.addElement(new MenuItem(false, null, 5, "BerdewamBe"));
        	break;
        case 12:
        case 18:
        case 35:
        case 36:
        	int j1 = 0;
        	int prevEnter = 0;
           	// Splits param on newlines. For example, with "a\n\nb", "a" becomes wrapped text, the
           	// empty middle line becomes a separator, and "b", found when no newline is left, is
           	// wrapped and ends the loop.
           	for(int i = 0; i < param.length(); i++){
           		int enterPos = param.indexOf("\n", prevEnter);
           		if(enterPos == -1){
           			this.addWrappedText(param.substring(prevEnter, param.length()));
           			break;
           		}else if(param.substring(prevEnter , enterPos) == null || param.substring(prevEnter , enterPos).length() == 0){
           			items.addElement(new MenuItem(false, null, 4, null));
           		}else{
           			this.addWrappedText(param.substring(prevEnter , enterPos));
           		}
           		prevEnter = enterPos + 1;
           		// Resets i so that the loop's i++ resumes at prevEnter. If param ends with a
           		// newline, the loop ends here and no empty row is added.
           		i = prevEnter - 1;
           	}                       
            break;
        case 1:
            this.addWrappedText(new StringBuffer("Ver: ").append(Main.version).toString());
            this.addWrappedText("Bo Her Rexne U Pêshnyarêk Peywendî Bike Be:");
            this.addWrappedText("TranslationTeam@mail.example");
            items.addElement(new MenuItem(false, null, 4, null));
        	this.addWrappedText("Em Bername Wergêrdrawe Bo Ser Zimanî Shîrinî Kurdî Le Layen " +
        			"Translation-Team. Long Live Kurdistan.");
            break;
        case 4:
        	this.addInputField("Nawî mig33", param);
            this.addWrappedOption("Jimarey Mobaîlekem BeshdarKe", false, "BeshdarîKirdinî Mobaîl");
             items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "BerdewamBe"));
        	break;
        case 8:
            // String.valueOf turns a null param into the text "null" instead of throwing.
            this.addWrappedText(new StringBuffer(String.valueOf(param)).append(" Toy Danawe Le Lîstî Peywendîyekanî.").toString());
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Rê Bide"));
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Ret Kirdinewe"));
            items.addElement(new MenuItem(false, null, 4, null));
            // Unlike the other buttons, this one carries param as its value.
            items.addElement(new MenuItem(false, param, 5, "Bekarber Nîshande"));
            items.addElement(new MenuItem(false, null, 4, null));
            this.addWrappedOption(new StringBuffer("ZîadKe").append(param).append(" Bo Lîstî Peywenîyekanim").toString(), true, "ZîadKe Bo Lîstî Peywendîyekan");
            this.addWrappedOption(new StringBuffer("Jimarey Mobaîlekem BeshdarKe Legel ").append(param).toString(), false, "BeshdarîKirdinî Mobaîl");
            break;
        case 9:
            this.addInputField("Nawî Nishandan", null);
            this.addInputField("Nawî mig33", null);
            this.addInputField("Jimarey Mobaîl", null);
            this.addInputField("Nawî Bekarberî MSN", null);
            this.addInputField("Yahoo! ID", null);
            this.addInputField("Nawî Bekarberî Gtalk", null);
            this.addInputField("Nawî Bekarberî AIM", null);
            items.addElement(new MenuItem(false, null, 5, "Nwêkirdinewe"));
            break;
        case 11:
            this.addInputField("New room name", null);
            items.addElement(new MenuItem(false, null, 5, "DrustKe"));
            items.addElement(new MenuItem(false, null, 5, "Yarmetî?"));
            break;
        case 13:
            // Prefills both fields from the current ServerConfig values.
            this.addInputField("Server", ServerConfig.host);
            this.addInputField("Port", ServerConfig.port);
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Peywendî Bike"));
            break;
        case 17:
            this.addInputField("Jimarey Mebest", null);
            this.addInputField("Jimarey Bineret", null);
            items.addElement(new MenuItem(false, null, 5, "Telefon Bike"));
            items.addElement(new MenuItem(false, null, 5, "Yarmetî?"));
            break;
        case 15:
            this.addInputField("Username", null);
            // The password is built from a label and a type 1 field, so its value is drawn masked;
            // setCredentials finds it by the label "Password".
            items.addElement(new MenuItem(false, null, 2, "Password"));
            items.addElement(new MenuItem(false, null, 1, "Password"));
            // Each option's starting state comes from a stored integer setting, and only a stored
            // 1 counts as checked.
            this.addWrappedOption("Wishey Nihênî Helgre", MainCanvas.readIntSetting(1) == 1, "Wishey Nihênî Helgirtin");
            this.addWrappedOption("çûne Jûrewe Be Nadyîarî", MainCanvas.readIntSetting(13) == 1, "Sign in as Invisible");
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Login"));
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Register"));
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Forgot Details"));
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Corî Peywendî"));
            items.addElement(new MenuItem(false, null, 4, null));
            this.addWrappedText("Peywendî Bike Be:");
            this.addWrappedOption("MSN", MainCanvas.readIntSetting(4) == 1, "MSN");
            this.addWrappedOption("Yahoo!", MainCanvas.readIntSetting(5) == 1, "Yahoo!");
            this.addWrappedOption("Google Talk", MainCanvas.readIntSetting(3) == 1, "Google Talk");
            this.addWrappedOption("AIM", MainCanvas.readIntSetting(7) == 1, "AIM");
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 4, null));
            this.addWrappedOption("Nîshandanî Amade Nebwan", MainCanvas.readIntSetting(6) == 1, "Nîshandanî Amade Nebwan");
            break;
        case 3:
            this.addWrappedText("Corî Peywendî:");
            items.addElement(new MenuItem(false, null, 5, "mig33"));
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Jimarey Mobaîl"));
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "MSN"));
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Yahoo!"));
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Google Talk"));
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "AIM"));
            break;
        case 22:
            items.addElement(new MenuItem(false, null, 2, "Username"));
            // The hint line goes between the Username label and its field only when param is
            // "MSN".
            if(param.equals("MSN")) this.addWrappedText("(Nimûne: user@mail.com)");
            items.addElement(new MenuItem(false, null, 0, "Username"));
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 2, "Password"));
            items.addElement(new MenuItem(false, null, 1, "Password"));
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Save"));
            break;
        case 23:
            this.addWrappedText("Hawrêkanit Banghêsht Bike Bo mig33. Mitmaney Be Xorayî Wergre Katêk Ewan Jimêryarîan çalak Deken.");
            items.addElement(new MenuItem(false, null, 4, null));
            this.addInputField("Jimarey Mobaîl", null);
            this.addInputField("Nawî Xot", ServerConnection.names[0]);
            items.addElement(new MenuItem(false, null, 5, "Hawrê BanghêshtKe"));
            break;
        case 30:
            this.addInputField("Username", null);
            this.addInputField("Password", null);
            items.addElement(new MenuItem(false, null, 2, "Jimarey Mobaîl"));
            items.addElement(new MenuItem(false, null, 2, "(Legel Hêmaî Wilat)"));
            items.addElement(new MenuItem(false, null, 0, "Jimarey Mobaîl"));
            items.addElement(new MenuItem(false, null, 4, null));
            this.addWrappedOption("Min Be Hemû Mercekan Razîm. (www.mig33.com Bibîne)", true, "TC");
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Bashe"));
            items.addElement(new MenuItem(false, null, 5, "Yarmetî?"));
            break;
        case 34:
            this.addInputField("Nawî Jûr", param);
            items.addElement(new MenuItem(false, null, 5, "Geran"));
            items.addElement(new MenuItem(false, null, 5, "Yarmetî?"));
            break;
        case 40:
            this.addWrappedText("Ewe Jimarey Mobaîlekete. Tkaye Bîgore Eger Heleye.");
            items.addElement(new MenuItem(false, null, 4, null));
            this.addInputField("Jimarey Mobaîl", MainCanvas.pendingNumber);
            items.addElement(new MenuItem(false, null, 5, "BerdewamBe"));
            break;
        case 41:
            this.addWrappedText("Hêmaî authentication Binuse Bo Telefon Kirdin U SMS Nardin, We Mitmaney Be Xorayî Wergre!");
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Hêma Binuse"));
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Dûbare Hêma Nardinewe"));
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Dwayî BîrmXewe"));
            break;
        case 42:
            this.addWrappedText("Tkaye Corî Peywenîyeket DyarKe Le Jêrewe, Yekem Car TCP Taqîkewe.");
            items.addElement(new MenuItem(false, null, 5, "TCP"));
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "HTTP"));
            items.addElement(new MenuItem(false, null, 4, null));
            items.addElement(new MenuItem(false, null, 5, "Namîlke"));
            break;
        case 43:
            // The message names TCP or HTTP according to the current connection mode.
            this.addWrappedText(new StringBuffer("Peywendî Taqî Kirdinewey ").append(Main.connectionMode == Main.tcpMode ? "TCP" : "HTTP").append(" Serkewtû Bu. Tkaye DyarKe:").toString());
            items.addElement(new MenuItem(false, null, 5, "Login"));
            this.addWrappedText("Yan");
            items.addElement(new MenuItem(false, null, 5, "Registration"));
            items.addElement(new MenuItem(false, null, 4, null));
            break;
        case 49:
            this.addWrappedText("Yekem Care mig33 Dekeytewe. Hendêk Taqîkirdinew Dekeyn Bo Ewey Bêguman Bîn Lewey Mobaîleket çak RêkXrawe");
            break;
        default:
     	   break;
        }
     this.topIndex = 0;
     // Fits rows from the top into the room below the title, stopping at the first row that drives
     // the remaining height negative. For example, 100 pixels of room and three rows of 40 leave
     // 60, 20 and then -20, so k stops at 2 and bottomIndex is 2. If every row fits, bottomIndex
     // is the last row.
     int height = MainCanvas.screenHeight - this.titleHeight;
     int k = 0;
     while(k < items.size()){
         height = this.fitItem(k, height);
         if(height < 0)
             break;
          k++;
     }
     this.bottomIndex = height < 0 ? k : k - 1;
     k = 0;
        // Chooses the first focused row. Text-only screens focus topIndex, screens 15 and 40 focus
        // their first button, and the rest focus the first field, masked field or button.
        switch(screenId){
        case 1:
        case 12:
        case 18:
        case 35:
        case 36:
        case 49:
            k = this.topIndex;
            break;
        case 15:
        case 40:
            while(this.getFieldType(k) != 5) k++;
            break;
        default:
            while(k < items.size() && this.getFieldType(k) != 5 && this.getFieldType(k) != 0 && this.getFieldType(k) != 1) k++;
            break;
        }
     // If k lies below bottomIndex, setSelectedIndex moves the window down.
     this.setSelectedIndex(k);
  }

    /**
     * Adds three rows: a label, an empty or prefilled type 0 field that keeps the same text as its
     * label (setCredentials matches it by that text), and a separator.
     */
    private void addInputField(String s, String s2){
        items.addElement(new MenuItem(false, null, 2, s));
        items.addElement(new MenuItem(false, s2 != null ? s2 : null, 0, s));
        items.addElement(new MenuItem(false, null, 4, null));
    }

    /**
     * Moves the window one row down without changing the selection.
     */
    public void scrollDown(){
        synchronized(this){
            // Does nothing if bottomIndex is already past the last row, or if all rows counted at
            // label height plus 1 would fit under the title.
            if(this.bottomIndex > this.getFieldCount() - 1
              || MainCanvas.screenHeight - this.titleHeight - this.getFieldCount() * (this.labelHeight + 1) >= 0)
                return;
             if(this.bottomIndex != this.getFieldCount() - 1){
                  this.bottomIndex++;
                  this.topIndex++;
             }
             // Switches paint to lay rows out upward from bottomIndex, so the newly revealed row
             // sits at the bottom of the screen.
             this.anchor = 1;
        }
    }

    /**
     * Moves focus to the next field, button or option and, when that row is at or past the
     * window's bottom, lays the window out upward from it.
     */
    public void moveDown(){
        synchronized(this){
            if(this.getSelectedIndex() >= this.getFieldCount() - 1)
                return;
            int j;
            // skip to the next field, button or first line of an option
            for(j = this.getSelectedIndex() + 1; j <= this.getFieldCount() - 1
                    && this.getFieldType(j) != 0 && this.getFieldType(j) != 1 && this.getFieldType(j) != 5
                    && (this.getFieldType(j) != 6 || this.getFieldType(j) == 6 && !this.isFirstLine(j)); j++);
            // No focusable row lies below the current one, so the selection stays put.
            if(j > this.getFieldCount() - 1)
                return;
            if(j >= this.bottomIndex){
                this.setSelectedIndex(j);
                // For an option, bottomIndex is pushed to its last continuation line so that all
                // of the wrapped text is shown.
                if(this.getFieldType(j) == 6)
                    for(; j + 1 <= this.getFieldCount() - 1 && this.getFieldType(j + 1) == 6 && !this.isFirstLine(j + 1); j++);
                this.bottomIndex = j;
                // Fits rows backward from bottomIndex. If the loop runs out with room left, the
                // whole form above fits, so the window starts at row 0 and paints from the top.
                // Otherwise topIndex becomes the row that overflowed, and paint anchors at the
                // bottom.
                int height = MainCanvas.screenHeight - this.titleHeight;
                int i = this.bottomIndex;
                while(i >= 0){
                    height = fitItem(i, height);
                    if(height < 0) break;
                    i--;
                }
                if(height > 0){
                    this.topIndex = i + 1;
                    this.anchor = 0;
                }else{
                    this.topIndex = i;
                    this.anchor = 1;
                }
            }else{
                this.setSelectedIndex(j);
            }
        }
    }

    /**
     * Moves the window one row up, but only when the whole form, measured from row 0, is taller
     * than the room under the title. The selection is left unchanged.
     */
    public void scrollUp(){
        synchronized(this){
            if(this.topIndex >= 0){
                int height = MainCanvas.screenHeight - this.titleHeight;
                int k = 0;
                do {
                    if(k >= this.getFieldCount()) {
                        break;
                    }
                    height = fitItem(k, height);
                    if(height < 0){
                        break;
                    }
                    k++;
                } while(true);
                if(height < 0){
                    if(this.topIndex > 0){
                        this.bottomIndex--;
                        this.topIndex--;
                    }
                    // Painting from the top puts the revealed row right under the title.
                    this.anchor = 0;
                }
            }
        }
    }

    /**
     * Moves focus to the previous field, button or option first line, and when needed scrolls so
     * that its label and spacing above are in view.
     */
    public void moveUp(){
        synchronized(this){
           if(this.getSelectedIndex() <= 0)
             return;
           int k;
           // skip spaces, labels and continuation lines of options
           for(k = this.getSelectedIndex() - 1; k > 0
                   && (this.getFieldType(k) == 4 || this.getFieldType(k) == 2 || this.getFieldType(k) == 6 && !this.isFirstLine(k)); k--);
           // The search stops at row 0 without testing it, so this path never selects row 0; on
           // the forms built here row 0 is a label or text line.
           if(k > 0){
               this.setSelectedIndex(k);
               // Walks k back over the label and separators just above the new selection, so the
               // window starts where that field's caption begins.
               for(; k - 1 >= 0 && (this.getFieldType(k - 1) == 4 || this.getFieldType(k - 1) == 2); k--);
               if(k <= this.topIndex){
                   this.topIndex = k;
                   // Refits downward from the new topIndex. bottomIndex becomes the first row that
                   // overflows, or the row count when everything fits.
                   int height = MainCanvas.screenHeight - this.titleHeight;
                   int i = this.topIndex;
                   do{
                     if(i >= this.getFieldCount())
                         break;
                     height = this.fitItem(i, height);
                     if(height < 0)
                         break;
                     i++;
                   }while(true);
                 this.bottomIndex = i;
                 this.anchor = 0;
               }
           }
        }
    }

    /**
     * Returns the room left after row i is placed in j2 pixels. Each height equals what the
     * matching draw helper returns, gap included, so layout and painting agree. Any other type,
     * including 3, gives 0 whatever j2 is.
     */
    private int fitItem(int i, int j2){
        switch(this.getFieldType(i)){
        case 0:
        case 1:
            return j2 - (this.fieldHeight + 2);
        case 2:
            return j2 - (this.labelHeight + 1);
        case 4:
            return j2 - this.separatorHeight;
        case 5:
            return j2 - (this.buttonHeight + 2);
        case 6:
            return j2 - (this.rowHeight + 2);
        case 3:
        }
        return 0;
    }

    /**
     * Fills every Username and Password field with the given values. If one of them is blank,
     * focus moves to the first blank one when a button is reached after it, so this relies on the
     * fields coming before a button.
     */
    public synchronized void setCredentials(String username, String password){
        int firstBlank = -1;
        for(int i = 0; i < this.getFieldCount(); i++) {
            if(this.getFieldType(i) == 0 || this.getFieldType(i) == 1) {
                if(this.getLabel(i).equals("Username")) {
                    // The row is replaced by a new MenuItem, not edited, so any other state on the
                    // old row is dropped.
                    items.setElementAt(new MenuItem(false, username, 0, "Username"), i);
                    if(username == null || username.length() == 0)
                        firstBlank = i;
                } else if(this.getLabel(i).equals("Password")) {
                    // A field labelled "Password" comes back as type 1, so it is masked from then
                    // on even if it was built as a type 0 field.
                    items.setElementAt(new MenuItem(false, password, 1, "Password"), i);
                    // A blank username takes priority; a blank password is only recorded when the
                    // username was filled.
                    if((password == null || password.length() == 0) && firstBlank == -1)
                        firstBlank = i;
                }
            }
             else if(this.getFieldType(i) == 5 && firstBlank != -1)
                this.setSelectedIndex(firstBlank);
        }
    }

    /**
     * All row accessors share the form's lock with navigation and paint. An index out of range
     * makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
     */
    public synchronized int getFieldCount(){
        return items.size();
    }

    public synchronized int getSelectedIndex(){
        return this.selectedIndex;
    }

    public synchronized int getFieldType(int index){
        return ((MenuItem)items.elementAt(index)).type;
    }

    public synchronized boolean isFirstLine(int index){
        return ((MenuItem)items.elementAt(index)).firstLine;
    }

    public synchronized boolean isChecked(int index){
        return ((MenuItem)items.elementAt(index)).checked;
    }

    /**
     * Given an option's first line, updates every line of that option; given a continuation line,
     * it updates only that line and the ones after it.
     */
    public synchronized void setChecked(int index, boolean value){
        ((MenuItem)items.elementAt(index)).checked = value;
        // the other lines of a wrapped option follow its first line and are read with it
        for(int k = index + 1; k < items.size() && getFieldType(k) == 6 && !isFirstLine(k); k++)
            ((MenuItem)items.elementAt(k)).checked = value;
    }

    /**
     * The new text is shown on the next paint for type 0 and 1 rows, masked for type 1.
     */
    public synchronized void setValue(int index, String value){
        ((MenuItem)items.elementAt(index)).value = value;
    }

    public synchronized String getValue(int index){
        return ((MenuItem)items.elementAt(index)).value;
    }

    public synchronized String getLabel(int index){
        return ((MenuItem)items.elementAt(index)).label;
    }

    /**
     * Redraws the whole screen: a white background, then the rows in the direction anchor chooses,
     * then the title and scroll arrows.
     */
    public synchronized void paint(Graphics g){
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // On screen 42 the splash tile is centred in the content width and in the area below the
        // title, and is drawn before the rows so that they appear over it.
        if(this.screenId == 42)
            g.drawRGB(MainCanvas.getEmoticonTile(42), 0, MainCanvas.splashWidth, (MainCanvas.screenWidth - 6) / 2 - MainCanvas.splashWidth / 2, this.titleHeight + (MainCanvas.screenHeight - this.titleHeight) / 2 - MainCanvas.splashHeight / 2, MainCanvas.splashWidth, MainCanvas.splashHeight, true);
        if(this.anchor == 0)
            this.paintFromTop(g);
        else
            this.paintFromBottom(g);
    }

    /**
     * Draws rows downward from topIndex, starting just below the title, until the y position
     * passes the bottom of the screen or the rows run out.
     */
    private void paintFromTop(Graphics g){
        int k = this.titleHeight;
        for(int i = this.topIndex; k <= MainCanvas.screenHeight && i <= this.getFieldCount() - 1; i++){
            g.setStrokeStyle(Graphics.SOLID);
            switch (((MenuItem) items.elementAt(i)).type) {
                case 0:
                    k += this.drawField(g, ((MenuItem) items.elementAt(i)).value, k, i == this.getSelectedIndex(), false);
                    break;
                case 1:
                    k += this.drawField(g, ((MenuItem) items.elementAt(i)).value, k, i == this.getSelectedIndex(), true);
                    break;
                case 2:
                    k += this.drawLabel(g, ((MenuItem) items.elementAt(i)).label, k);
                    break;
                case 4:
                    k += this.separatorHeight;
                    break;
                case 5:
                    k += this.drawButton(g, ((MenuItem) items.elementAt(i)).label, this.padding + 2, k, i == this.getSelectedIndex());
                    break;
                case 6:
                    k += this.drawOptionItem(g, ((MenuItem) items.elementAt(i)).label, this.padding + 2, k, i == this.getSelectedIndex(), ((MenuItem) items.elementAt(i)).firstLine, ((MenuItem) items.elementAt(i)).checked);
                    break;
            }
        }
        // The title is drawn after the rows.
        Util.drawTitle(g,this.title,this.titleHeight,false);

        if(this.topIndex > 0)
            MainCanvas.drawUpArrow(g, MainCanvas.screenWidth - 8, this.titleHeight + 4);
        // A y position past the bottom means the last row drawn was cut off, so more content lies
        // below.
        if(k > MainCanvas.screenHeight)
            MainCanvas.drawDownArrow(g, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 7);
    }

    /**
     * Draws rows from bottomIndex back toward row 0, starting a button height plus 4 above the
     * bottom edge. Each row is drawn at the current y, and y then moves up by that row's height.
     * The loop ends once y goes above the top.
     */
    private void paintFromBottom(Graphics g){
        int k = MainCanvas.screenHeight - this.buttonHeight - 4;
        for(int i = this.bottomIndex; k >= 0 && i >= 0; i--){
            switch (((MenuItem) items.elementAt(i)).type) {
                case 0:
                    k -= this.drawField(g, ((MenuItem) items.elementAt(i)).value, k, i == this.getSelectedIndex(), false);
                    break;
                case 1:
                    k -= this.drawField(g, ((MenuItem) items.elementAt(i)).value, k, i == this.getSelectedIndex(), true);
                    break;
                case 2:
                    k -= this.drawLabel(g, ((MenuItem) items.elementAt(i)).label, k);
                    break;
                case 4:
                    k -= this.separatorHeight;
                    break;
                case 5:
                    k -= this.drawButton(g, ((MenuItem) items.elementAt(i)).label, this.padding + 2, k,i == this.getSelectedIndex());
                    break;
                case 6:
                    k -= this.drawOptionItem(g, ((MenuItem) items.elementAt(i)).label, this.padding + 2, k, i == this.getSelectedIndex(), ((MenuItem) items.elementAt(i)).firstLine, ((MenuItem) items.elementAt(i)).checked);
                    break;
            }
        }
        // Drawing the title last covers rows that reached the title band.
        Util.drawTitle(g,this.title,this.titleHeight,false);
        // Arrows are drawn only when the rows overflowed above the top. The down arrow is drawn
        // only if bottomIndex is not the last row.
        if(k < 0){
            if(this.topIndex >= 0) 
            	MainCanvas.drawUpArrow(g, MainCanvas.screenWidth - 8, this.titleHeight + 4);
            if(this.bottomIndex != this.getFieldCount() - 1)
                MainCanvas.drawDownArrow(g, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 7);
        }
    }

    /**
     * Draws one line of a check option. Only the first line gets the 12-pixel box icon, whose tile
     * is chosen by selection and state: 3 selected and checked, 2 selected, 1 checked, 0 neither.
     * Continuation lines are never selected, because navigation skips them.
     */
    private int drawOptionItem(Graphics g, String text, int xOffset, int i, boolean selected, boolean firstLine, boolean checked){
            g.setColor(0, 0, 0);
            if(firstLine && i + 14 <= MainCanvas.screenHeight) // drawRGB must stay on the screen
             if(selected) g.drawRGB(MainCanvas.getEmoticonTile(checked ? 3 : 2), 0, 12, xOffset, i + 2, 12, 12, true);
             else g.drawRGB(MainCanvas.getEmoticonTile(checked ? 1 : 0), 0, 12, xOffset, i + 2, 12, 12, true);
        // The text starts past the padding and the 12-pixel icon column and is centred vertically
        // in rowHeight.
        g.drawString(text, xOffset + this.padding + 12, i +  this.rowHeight / 2 - MainCanvas.getFontHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
        return this.rowHeight + 2;
    }

    /**
     * Draws one label or text line, left-aligned and centred vertically in labelHeight, and
     * returns the height with a 1-pixel gap.
     */
    private int drawLabel(Graphics g, String str, int j1){
        g.setColor(0, 0, 0);
        g.drawString(str, this.padding, j1 + this.labelHeight / 2 - MainCanvas.getFontHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
        return this.labelHeight + 1;
    }

    /**
     * Draws an input box fieldWidth wide with an outline when focused. A null or empty value
     * leaves the box empty. The text is cut by fitText to fit inside the box.
     */
    private int drawField(Graphics g, String s, int i, boolean focused, boolean masked){
        Util.fillArea(g, this.padding, this.padding + this.fieldWidth, i, i + this.fieldHeight);
         if(focused) Util.drawOutline(g, this.padding, this.padding + this.fieldWidth, i, i + this.fieldHeight);
         if(s != null && s.length() > 0){
           // For masked fields each character is shown as one '*', so the length of the value is
           // still visible.
           if(masked){
               StringBuffer stringbuffer = new StringBuffer();
               for(int k = 0; k < s.length(); k++)
                   stringbuffer.append('*');
               s = stringbuffer.toString();
            }
            g.setColor(0, 0, 0);
            g.drawString(MainCanvas.fitText(s, this.fieldWidth - 6, g),
             this.padding + 4, i +  this.fieldHeight / 2 - MainCanvas.getFontHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
          }
        return this.fieldHeight + 2;
      }

    /**
     * Draws a button sized to its text plus 10 pixels, filled with a top-to-bottom gradient and
     * outlined when selected. The width is measured with the current font, which paint has already
     * set to the same small font used for the label.
     */
    private int drawButton(Graphics g, String str, int leftX, int i2, boolean selected){
        int rightX = leftX + g.getFont().stringWidth(str) + 10;
        int bottomY = i2 + this.buttonHeight;
        Util.fillArea(g, leftX, rightX, i2, bottomY);
        // One horizontal line per pixel row inside the border, each colour taken from the gradient
        // between the first and last inner rows.
        for (int i = i2 + 1; i <= bottomY - 1; i++) {
            int color[] = ColorUtil.gradientAt(255, 255, 255, 188, 212, 246, i, i2 + 1, bottomY - 1);
            g.setColor(color[0], color[1], color[2]);
            g.drawLine(leftX+1, i, rightX-1, i);
        }

        if(selected)
            Util.drawOutline(g, leftX, rightX, i2, bottomY);
        // The font is set again because drawing the fill and outline may have changed the Graphics
        // state.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0, 0, 0);
        g.drawString(str, leftX + 6, i2 + (bottomY - i2 - MainCanvas.getFontHeight(g)) / 2, Graphics.TOP | Graphics.LEFT);
        return this.buttonHeight + 2;
    }

    /**
     * Keeps the window around the new selection, but by a single step: moving below the window
     * extends bottomIndex to i and pushes topIndex down by one, and moving above it sets topIndex
     * to i and pulls bottomIndex up by one. Callers that jump further refit the window themselves.
     */
    public synchronized void setSelectedIndex(int i){
        if(i > this.bottomIndex){
            this.topIndex++;
            this.bottomIndex = i;
        } else if(i < this.topIndex){
             this.topIndex = i;
             this.bottomIndex--;
        }
        this.selectedIndex = i;
    }

    /**
     * Word-wraps s into type 2 rows no wider than contentWidth. Words are never split, and an
     * empty string adds nothing.
     */
    public synchronized void addWrappedText(String s){
        int j1;
        int i2;
        int k2;
        k2 = i2 = j1 = 0;
        String s3 = "";
        String s2 = "";
        // count the words
        if(s.length() > 0){
         // Counts words as the number of spaces plus one. For example, for "a b c" the search
         // finds spaces at 1 and 3, then fails, so k2 is 3. Repeated spaces count empty words.
         do{
            k2++;
            j1 = s.indexOf(" ", j1);
         }while(++j1 > 0);
        }
        int i;
        // Greedy packing: each word is added to the current line while the joined width fits.
        // Otherwise the line is written out as a row and the word starts the next line.
        for(i = 0;i < k2; i++){
         if(i < k2 - 1){
            s3 = s.substring(i2, s.indexOf(" ", i2));
            i2 = s.indexOf(" ", i2) + 1;
         }else{
            s3 = s.substring(i2, s.length());
         }
         if(s2.length() > 0 && MainCanvas.measureGraphics.getFont().stringWidth(new StringBuffer(String.valueOf(s2)).append(" ").append(s3).toString()) <= contentWidth)
               s2 = s2.concat(new StringBuffer(" ").append(s3).toString());
            else
               if(s2.length() != 0 || MainCanvas.measureGraphics.getFont().stringWidth(s3) > contentWidth)
               {
                    items.addElement(new MenuItem(false, null, 2, s2));
                    s2 = s3;
               }else{
                    s2 = s2.concat(s3);
               }
            // After the last word, whatever is left in the current line becomes the final row.
            if(i + 1 == k2){
               items.addElement(new MenuItem(false, null, 2, s2));
            }
        }
    }

    /**
     * Word-wraps an option the same way as addWrappedText, but to a width reduced by 19 pixels
     * plus padding to leave room for the check box. Every line becomes a type 6 row with the same
     * checked flag and label argument, and only the first is marked as the first line, which
     * navigation and the icon depend on.
     */
    public synchronized void addWrappedOption(String s, boolean checked, String label){
	  int j1;
	  int i2;
	  int k2;
	  boolean firstLine;
	  k2 = i2 = j1 = 0;
	  String s3 = "";
	  String s2 = "";
	  firstLine = true;
	  // count the words
	  if(s.length() > 0){
	       do{
	         k2++;
	         j1 = s.indexOf(" ", j1);
	       }while(++j1 > 0);
	  }
	  int i;
	  for(i = 0;i < k2; i++){
	       if(i < k2 - 1){
	         s3 = s.substring(i2, s.indexOf(" ", i2));
	         i2 = s.indexOf(" ", i2) + 1;
	       }else{
	       s3 = s.substring(i2, s.length());
	       }
	       // The narrower limit matches the text offset in drawOptionItem, so each line fits
	       // beside the icon.
	       if(s2.length() > 0 && MainCanvas.measureGraphics.getFont().stringWidth(new StringBuffer(String.valueOf(s2)).append(" ").append(s3).toString()) <= contentWidth - 19 - padding){
	         s2 = s2.concat(new StringBuffer(" ").append(s3).toString());
	       }else if(s2.length() != 0 || MainCanvas.measureGraphics.getFont().stringWidth(s3) > contentWidth - 19 - padding){
	         // A full line is written out, and every later line of this option is marked as a
	         // continuation line.
	         items.addElement(new MenuItem(firstLine, checked, label, 6, s2));
	         firstLine = false;
	         s2 = s3;
	       }else{
	         s2 = s2.concat(s3);
	       }
	       if(i + 1 == k2){
	         items.addElement(new MenuItem(firstLine, checked, label, 6, s2));
	         firstLine = false;
	       }
	  }
	}
}
