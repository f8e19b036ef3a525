package ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elvenix.MyCanvas;

/**
 * Trieda umoznujuca vytvorit menu polozky v appke
 */
public class Menu
{
	//konstanty pre typy menu
	public static final int ITEM_DISABLED=0; 
	public static final int ITEM_TEXT=1;
	public static final int ITEM_SELECT=2;
	public static final int ITEM_CHECK=3;
	public static final int ITEM_RADIO=4;
	public static final int ITEM_EDIT=5;	
	public static final int ITEM_SELECT_IMAGE=6;	
	
	//konstanty pre grupy editovatelnych poloziek	
	public static final int EDIT_TEXT=0;
	public static final int EDIT_NUM=1;
	public static final int EDIT_PHONE=2;
	public static final int EDIT_COORD=3;	
	public static final int EDIT_HEXA=4;
	//konstanta casovacu pre casovanie medzi dvoma write	
	private static final int EDIT_KEY_TIME=400;
	/**
	 * Multi-tap table, read as EDIT_KEY[editShift + keyCode - 47]. Each mode is a block of 11
	 * rows: row 0 for '#' (remapped to 47), rows 1-10 for keys '0'-'9' (codes 48-57). Blocks start
	 * at 0 lowercase, 11 uppercase, 22 numeric, 33 phone, 44 coordinates and 55 hexa. Pressing a
	 * key again cycles through its row. A new mode needs a full 11-row block and a matching
	 * editShift.
	 */
	private static final String[][] EDIT_KEY={
		{" ","*","#","_"},
		{"+","(",")","0"},
		{".",",","-","/",":",";","1"},
		{"a","b","c","2"},
		{"d","e","f","3"},
		{"g","h","i","4"},
		{"j","k","l","5"},
		{"m","n","o","6"},
		{"p","q","r","s","7"},
		{"t","u","v","8"},
		{"w","x","y","z","9"},
		{" ","*","#","_"},
		{"+","(",")","0"},
		{".",",","-","/",":",";","1"},
		{"A","B","C","2"},
		{"D","E","F","3"},
		{"G","H","I","4"},
		{"J","K","L","5"},
		{"M","N","O","6"},
		{"P","Q","R","S","7"},
		{"T","U","V","8"},
		{"W","X","Y","Z","9"},
		{"."},
		{"0"},
		{"1"},
		{"2"},
		{"3"},
		{"4"},
		{"5"},
		{"6"},
		{"7"},
		{"8"},
		{"9"},
		{"#","*"},
		{"0","+"},
		{"1"},
		{"2"},
		{"3"},
		{"4"},
		{"5"},
		{"6"},
		{"7"},
		{"8"},
		{"9"},
		{".","\u00b0","\'","\""}, // 47
		{"0","+"},           // 48
		{"1","-"},		 // 49
		{"2"},			 // 50
		{"3","E"},		 // 51
		{"4"},			 // 52
		{"5"},			 // 53
		{"6","N"},		 // 54
		{"7","S"},		 // 55
		{"8"},			 // 56
		{"9","W"},		 // 57
		{"A","B","C","D","E","F"},
		{"0"},
		{"1","A"},
		{"2","B"},
		{"3","C"},
		{"4","D"},
		{"5","E"},
		{"6","F"},
		{"7"},
		{"8"},
		{"9"},
	};
	private static Font fontPlain=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);	
	private static Font fontBold=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_SMALL);	
	/**
	 * The title takes one row of this height and every item another.
	 */
	private static int MENU_ITEM_HEIGHT=fontBold.getHeight()+6;
	//atributy menu
	private int id;
	private String title;
	private int width,height;
	private int left,top;
	private int maxPageItems;
	private int hcenter=MyCanvas.WIDTH/2;
	private int itemLeft=4;
	private int i;
	private int i2;
	private int cursorX;
	private String ss="";
	//pole atributov pre polozky
	private int itemsCount;
	private int select;
	private int scroll;
	private int selected;

	/**
	 * Parallel arrays: index k in each describes the same item, kept sorted by itemPossition, so
	 * every insert or delete must move all nine together.
	 */
	private int[] itemId;
	private int[] itemPossition;
	private int[] itemType;
	private int[] itemGroup;
	private int[] itemNumber;
	private int[] itemMaxLen;	
	private boolean[] itemCheck;
	private String[] itemText;
	private Image[] itemImage;
	//editacne atributy
	private int edit;
	private int editCursor,editDrawShift;
	private int editShift;
	private int editLast;
	private int editIndex,editIndexLast;
	private String editText;
	private long editTime;
	
	/**
	 * Konstruktor menu
	 * @param id identifikator MENU (prave aktivneho)
	 * @param width maximalna sirka menu
	 * @param height maximalna vyska menu
	 * @param max_items maximalny pocet poloziek menu
	 * @param title title popisny pre tohto menu
	 */
	public Menu(int id,int width,int height,int max_items,String title)
	{
		this.id=id;
		this.title=title;
		this.width=width;
		left=hcenter-this.width/2;
		itemId=new int[max_items];
		itemPossition=new int[max_items];				
		itemType=new int[max_items];
		itemGroup=new int[max_items];
		itemNumber=new int[max_items];
		itemMaxLen=new int[max_items];		
		itemCheck=new boolean[max_items];		
		itemText=new String[max_items];
		itemImage=new Image[max_items];		
		selected=-1;
		select=0;
		scroll=0;
		itemsCount=0;
		edit=-1;
		// One row goes to the title, so height 200 with 20 px rows gives 9 item rows. The height
		// argument is used only here; the field height is set in paint.
		maxPageItems=height/MENU_ITEM_HEIGHT-1;
	}
	
	/**
     * Zmena textu titulku
     * @param s novy popisny title pre toto menu
     */
	public void setMenuTitle(String s)
	{
		title=s;		
	}
		
	/**
     * Hladanie indexu polozky podla jej identifikatora
     * @param id unikatne id polozky v menu
     * @return <b>-1</b> ak unikatny identifikator neexistuje
     * <p>ak unikatny identifikator existuje vracia index polozky
     */	
	private int findId(int id)
	{
		// The index is left in the shared field i. setSelect, setEdit, setMItemText, setMItemCheck
		// and getMItemText read i right after this call, so nothing may touch i in between.
		i=-1;		
		while (++i<itemsCount)	if (itemId[i]==id) return i;				
		return -1;
	}
			
	/**
	 * Vrati identifikator (ID) stlacenej polozky typu ITEM_SELECT alebo ITEM_SELECT_IMAGE
	 * @return identifikator polozky alebo <b>-1</b> ak ziadna polozka nebola stlacena
	 */		
	public int getSelected()
	{
		return selected;
	}
	
	/** 
	 * Pridaj novu polozku do menu
	 * @param id identifikator polozky, pomocou ktoreho sa daju menit atributy polozky
	 * @param possition urcuje polohu polozky v menu
	 * @param itemType typ polozky v menu (je v tvare konstanty)
	 * @param itemGroup grupa polozky (je v tvare konstanty)
	 * @param itemCheck bool atribut pre spolu s typom urcuje napr. radio, alebo check box
	 * @param itemText popisny title k polozke
	 * @param itemNumber cislo(pocet) stringov pre kazdu polozku v EDIT rezime <b>NI</b>
	 * @param itemMaxLen maximalna povolena dlzka polozky v EDIT rezime
	 * @return <b>TRUE</b> ak bola polozka pridana do menu
	 * <p><b>FALSE</b> ak prekrocena kapacita menu
	 */	
	public boolean addMItem(int id,int possition,int itemType,int itemGroup,boolean itemCheck,String itemText,int itemNumber,int itemMaxLen)
	{
		return addMItem(id,possition,itemType,itemGroup,itemCheck,itemText,itemNumber,itemMaxLen,null);
	}
	
	public boolean addMItem(int id,int possition,int itemType,int itemGroup,boolean itemCheck,String itemText,int itemNumber,int itemMaxLen,Image itemImage)
	{
		// Capacity is fixed at max_items; when full, nothing is added and false is returned.
		if (itemsCount<itemId.length)
		{
			i=itemsCount;
			// Insertion step: later items move down one. The strict > places a new item after
			// existing ones with the same position.
			while (i>0&&itemPossition[i-1]>possition)
			{
				this.itemId[i]=this.itemId[i-1];
				this.itemPossition[i]=this.itemPossition[i-1];
				this.itemType[i]=this.itemType[i-1];
				this.itemGroup[i]=this.itemGroup[i-1];
				this.itemNumber[i]=this.itemNumber[i-1];
				this.itemMaxLen[i]=this.itemMaxLen[i-1];				
				this.itemCheck[i]=this.itemCheck[i-1];
				this.itemText[i]=this.itemText[i-1];
				this.itemImage[i]=this.itemImage[i-1];
				i--;
			}
			this.itemId[i]=id;
			this.itemPossition[i]=possition;
			this.itemType[i]=itemType;
			this.itemGroup[i]=itemGroup;
			this.itemNumber[i]=itemNumber;
			this.itemMaxLen[i]=itemMaxLen;			
			this.itemCheck[i]=itemCheck;
			this.itemText[i]=itemText;
			this.itemImage[i]=itemImage;
			itemsCount++;
			return true;
		}
		return false;
	}	
	
	/**
     * Zmena stlacenej polozky
     * @param id identifikator polozky
     * @return TRUE ak bola polozka najdena
     */		
	public boolean setSelect(int id)
	{
		if (this.findId(id)<0) return false; else select=i;
		// Choosing an item this way leaves edit mode.
		edit=-1;
		return true;		
	}
	
	/**
     * Vstup do EDIT rezimu v menu
     * @param id identifikator polozky EDIT typu
     * @return TRUE ak bola dana polozka najdena
     */		
	public boolean setEdit(int id)
	{
		if (this.findId(id)<0) return false; else select=i;
		// Opens the edit as the confirm key does, so the edit text and key group are this item's.
		edit=-1;
		keyPressed(-5);
		return true;		
	}
	
	/**
     * Textova zmena zvolenej polozky
     * @param id identifikator polozky
     * @param text string, ktory sa ma zapisat do zadanej polozky	 
     */	
	public boolean setMItemText(int id,String text)
	{
		if (this.findId(id)<0) return false; else itemText[i]=text;
		return true;		
	}
	
	public boolean setMItemCheck(int id,boolean check)
	{
		if (this.findId(id)<0) return false; else itemCheck[i]=check;
		return true;		
	}	
	
	/**
     * Navrat textu uzivatelskej polozky
     * @param id jednoznacny identifikator polozky
     * @return nazov polozky v tvare stringu. t.j. pri <b>EDIT</b> polozke obsah tohoto riadku
     * <p>pri nenajdenej polozke navrat prazdneho stringu ""
     * <p>POZOR! ZIADNA KONTROLA NA PRIDELOVANIE SPRAVNEHO TYPU ID A NASLEDNU ZHODU !!! 
     */		
	public String getMItemText(int id)
	{
		if (this.findId(id)<0) return ""; else return itemText[i];	
	}
	
	/**
	 * Navrat hodnoty poklu na danej polozke navratu (ITEM_CHECK, ITEM_RADIO)
	 * @param id identifikator polozky
	 * @return <b>TRUE</b> pri zaskrtnutej polozke
	 * <p><b>FALSE</b> pri necheckovanej polozke
	 */	
	public boolean getMItemCheck(int id)
	{
		if (this.findId(id)<0) return false; else return itemCheck[i];	
	}
		
	/**
     * Vymaz vybranu polozku
     * @param id jednoznacny identifikator polozky, na ktorom ma nastat vymaz
     * @return <b>TRUE</b> ak polozka bola vymazana, <b>FALSE</b> ak polozka nebola najdena
     */	
	public boolean delMItem(int id)
	{
		if ((i=this.findId(id))<0) return false; else
		{
			// Later items are pulled up one slot. The last old slot lies beyond itemsCount.
			for (;i<itemsCount-1;i++)
			{
				this.itemId[i]=this.itemId[i+1];
				this.itemPossition[i]=this.itemPossition[i+1];	
				this.itemType[i]=this.itemType[i+1];
				this.itemGroup[i]=this.itemGroup[i+1];
				this.itemNumber[i]=this.itemNumber[i+1];
				this.itemMaxLen[i]=this.itemMaxLen[i+1];				
				this.itemCheck[i]=this.itemCheck[i+1];
				this.itemText[i]=this.itemText[i+1];				   
				this.itemImage[i]=this.itemImage[i+1];
			}
			itemsCount--;
			// A selection left past the last item moves back onto it; the freed slot is inert.
			if (select>=itemsCount&&select>0) select=itemsCount-1;
			itemType[itemsCount]=ITEM_DISABLED;
			return true;
		}
	}

	/**
     * Vykresli menu
     * @param g graficky kontext, na ktory chceme vykreslit nase menu
     */    
	public void paint(Graphics g)
	{
		//vypocet polohy podla vysky menu
		top=MyCanvas.HEIGHT/2-height/2;
		if (itemsCount>maxPageItems)
		{
			height=(maxPageItems+1)*MENU_ITEM_HEIGHT;	
			// These rules run in order and later ones win: keep the selection at most second to
			// last visible, leave no blank rows at the bottom, keep one row above the selection,
			// and never go below 0. With maxPageItems 5, 10 items and select 7 from scroll 0,
			// scroll becomes 4 and rows 4-8 are shown.
			if (select>scroll+maxPageItems-2) scroll=select-maxPageItems+2;
			if (scroll+maxPageItems>itemsCount) scroll=itemsCount-maxPageItems;
			if (select<scroll+1) scroll=select-1;
			if (scroll<0) scroll=0;
		} else
		{
			height=(itemsCount+1)*MENU_ITEM_HEIGHT;	
			scroll=0;
		}
		top=MyCanvas.HEIGHT/2-height/2;		
		//basic menu
		g.setColor(160,160,160);	
		g.fillRect(left,top,width,height);
		g.setColor(63,63,127);	
		g.fillRect(left+2,top+2,width-4,MENU_ITEM_HEIGHT-4);	
		g.setColor(255,255,255);
		g.setFont(fontBold);
		g.drawString(title,hcenter,top+2,Graphics.TOP|Graphics.HCENTER);
		//vykresli info o editovatelnej polozke
		if (edit>-1)
		{
			ss="";
			//vypis znakov prave stlacenej klavesy
			if (editLast>-1)
			{
				// A pending character is committed after EDIT_KEY_TIME ms without a press by
				// moving the cursor past it. This happens on repaint as well as on the next key.
				if ((int)(System.currentTimeMillis()-editTime)>EDIT_KEY_TIME) 
				{
					editIndex=0;
					editLast=-1;
					if (editCursor<editText.length()) editCursor++;
				}else
				{
					// The header begins with every character of the pending key, so editIndexLast
					// indexes the chosen one for the highlight below.
					for (i=0;i<EDIT_KEY[editShift+editLast-47].length;i++)	
						ss=ss+EDIT_KEY[editShift+editLast-47][i];
					ss=ss+"  ";
				}
			}
			//vyber aktualneho sub-menu a priradenie jeho nazvu
			switch (editShift)
			{
				case 0:
					ss=ss+"a";
					break;
				case 11:
					ss=ss+"A";
					break;
				case 22:
					ss=ss+"1";
					break;		
				case 33:
					ss=ss+"#";
					break;	
				case 44:
					ss=ss+"\u00b0";
					break;						
				case 55:
					ss=ss+"0F";
					break;											
			}
			//vypis aj zvysneho poctu znakov k dispozicii v danej polozke
			ss=ss+"  "+(itemMaxLen[select]-editText.length());		
			g.setColor(255,255,191);
			g.fillRect(left+width-fontBold.stringWidth(ss)-8,top+3,fontBold.stringWidth(ss)+4,MENU_ITEM_HEIGHT-6);	
			//obdlznik aktualneho ofarbenaho kluca
			if (editLast>-1)
			{
				g.setColor(255,63,63);
				// The text is right-aligned at left+width-6. The highlight's x is that edge, minus
				// the full width, plus the width before the chosen character.
				g.fillRect(left+width+fontBold.substringWidth(ss,0,editIndexLast)-fontBold.stringWidth(ss)-7,
					top+3,fontBold.substringWidth(ss,editIndexLast,1)+1,MENU_ITEM_HEIGHT-6);
			}
			g.setColor(0,0,0);
			g.drawString(ss,left+width-6,top+2,Graphics.TOP|Graphics.RIGHT);
		}
		//vykresli jednotlive polozky
		for (i=0,i2=scroll;(i2<itemsCount)&&(i<maxPageItems);i2++,i++)
		{
			//zvyraznenie vybranej polozky
			if (i2==select)
			{
				switch (itemType[i2])
				{
					// Focusable types get a black frame and then fall through to the grey fill. An
					// edit item gets only the frame, because its own case below fills the row
					// white.
					case ITEM_SELECT:
					case ITEM_SELECT_IMAGE:
					case ITEM_RADIO:
					case ITEM_CHECK:
						g.setColor(0,0,0);	
						g.drawRect(left+2,top+(i+1)*MENU_ITEM_HEIGHT,width-5,MENU_ITEM_HEIGHT-3);
						//pokracuje vyplnenim pozadia
					case ITEM_TEXT:
					case ITEM_DISABLED:
						g.setColor(191,191,191);	
						g.fillRect(left+3,top+(i+1)*MENU_ITEM_HEIGHT+1,width-6,MENU_ITEM_HEIGHT-4);					
						break;
					case ITEM_EDIT:
						g.setColor(0,0,0);	
						g.drawRect(left+2,top+(i+1)*MENU_ITEM_HEIGHT,width-5,MENU_ITEM_HEIGHT-3);
						break;
				}
			}
			// Clip to the row so long text or images stay inside it. The full canvas clip is
			// restored after each row.
			g.setClip(left+3,top+(i+1)*MENU_ITEM_HEIGHT+1,width-6,MENU_ITEM_HEIGHT-4);
			switch (itemType[i2])
			{				
				case ITEM_TEXT:
				case ITEM_SELECT:	
				case ITEM_SELECT_IMAGE:
					//boldovanie (zvyraznenie) polozky podla itemCheck
					if (itemCheck[i2]) g.setFont(fontBold); else g.setFont(fontPlain);
					g.setColor(0,0,0);	
					if (itemType[i2]!=ITEM_SELECT_IMAGE||itemImage[i2]==null)
					{
						g.drawString(itemText[i2],left+itemLeft,top+1+(i+1)*MENU_ITEM_HEIGHT,Graphics.TOP|Graphics.LEFT);	
					} else
					{
						g.drawImage(itemImage[i2],left+itemLeft,top+MENU_ITEM_HEIGHT/2+(i+1)*MENU_ITEM_HEIGHT,Graphics.VCENTER|Graphics.LEFT);	
						g.drawString(itemText[i2],left+itemLeft+itemImage[i2].getWidth()+1,top+2+(i+1)*MENU_ITEM_HEIGHT,Graphics.TOP|Graphics.LEFT);							
					}
					break;
				case ITEM_CHECK:
				case ITEM_RADIO:
					g.setFont(fontBold);
					g.setColor(0,0,0);	
					if (itemCheck[i2]) g.fillRect(left+5,top+(i+1)*MENU_ITEM_HEIGHT+6,7,7);
					g.drawString(itemText[i2],left+itemLeft+13,top+1+(i+1)*MENU_ITEM_HEIGHT,Graphics.TOP|Graphics.LEFT);
					break;
				case ITEM_EDIT:
					g.setFont(fontBold);
					g.setColor(255,255,255);	
					g.fillRect(left+3,top+(i+1)*MENU_ITEM_HEIGHT+1,width-6,MENU_ITEM_HEIGHT-4);
					if (edit==i2)
					{
						//vypocet polohy vykresleneho kurzoru
						cursorX=fontBold.substringWidth(editText,0,editCursor);
						// editDrawShift scrolls the text horizontally to keep the cursor between
						// 10 px and width-15 px. It is never positive, so short text stays at the
						// left edge.
						if (cursorX+editDrawShift>width-15) editDrawShift=width-15-cursorX; 
						if (cursorX+editDrawShift<10) editDrawShift=10-cursorX;
						if (editDrawShift>0) editDrawShift=0;
						//vykresli kurzor (zeleny ak je este miesto na dalsi znak, inak cerveny)
						if (itemMaxLen[select]>editText.length()) 
							g.setColor(0,191,0); else g.setColor(191,0,0);
						g.drawString("|",left+itemLeft+cursorX+editDrawShift,top+1+(i+1)*MENU_ITEM_HEIGHT,Graphics.TOP|Graphics.LEFT);					
						g.setColor(0,0,0);	
						g.drawString(editText,left+itemLeft+editDrawShift,top+1+(i+1)*MENU_ITEM_HEIGHT,Graphics.TOP|Graphics.LEFT);
					} else
					{
						g.setColor(0,0,0);
						g.drawString(itemText[i2],left+itemLeft,top+1+(i+1)*MENU_ITEM_HEIGHT,Graphics.TOP|Graphics.LEFT);
					}
					break;
			}
			g.setClip(0,0,MyCanvas.WIDTH,MyCanvas.HEIGHT);
		}
	}
	
	/**
	 * Handles held keys: up/down step the selection with wraparound, and in edit mode this moves
	 * the cursor, deletes or leaves. Leaving here with -11 or -7 discards editText. Always returns
	 * -1.
	 */
	public int keyRepeated(int keyCode)
	{

		int ret=-1;

		if (edit<0)
		{
			switch (keyCode)
			{
				case -1: //hore
				// The post-decrement tests the old value, so up from item 0 wraps to the last
				// item.
				if (itemsCount>0) if (select--==0) select=itemsCount-1;
				break;
				case -2: //dole
				if (itemsCount>0) if (++select==itemsCount) select=0;
				break;
			}
		} else
		{
			// vykonanie operacie navratom 
			switch (keyCode)
			{
				case -11: //koniec editovania
				case -7:
				edit=-1;				
				break;
				case -8: //zmaz znak
				// With no pending key, the character before the cursor is deleted, or the first
				// one when the cursor is at 0. With a pending key, the cursor sits on the pending
				// character and that one is removed. substring(editCursor--, ...) reads the old
				// cursor before stepping back.
				if (editLast<0)
				{
					if (editCursor>0) 
					{	
						//z textu vymaze znak pred kurzorom
						editText=editText.substring(0,editCursor-1)+editText.substring(editCursor--,editText.length());
					} else if (editText.length()>0) editText=editText.substring(1,editText.length());
				} else editText=editText.substring(0,editCursor)+editText.substring(editCursor+1,editText.length()); 
				editIndex=0;
				editLast=-1;
				break;
				case -4://kurzor dopredu
				editCursor++;
				if (editCursor>editText.length()) editCursor=editText.length();
				editIndex=0;
				editLast=-1;
				break;				
				case -3: //kurzor dozadu
				editCursor--;
				if (editCursor<0) editCursor=0;
				editIndex=0;
				editLast=-1;
				break;				
			}
		} 
		return ret;
	}
	
	/**
     * Stlacenie klavesy
     * @param keyCode kod stlacenej klavesy
     * @return polozku, ktora zapricinila menu navrat, <b>-2</b> pri zatvoreni menu
     */     
	public int keyPressed(int keyCode)
	{
		// Returns -1 when nothing happened, -2 to close the menu, otherwise the id of the item
		// toggled, chosen or saved. editTime is stamped at the end of every call.
		int ret=-1;
		
		if (edit<0)
		{
			switch (keyCode)
			{
				case -11: //zatvorenie menu
				case -7:
				ret=-2;
				break;
				case -6:
				case -5:
				switch (itemType[select])
				{
					case ITEM_CHECK:
					itemCheck[select]=!itemCheck[select];
					ret=itemId[select];
					break;
					case ITEM_SELECT:
					case ITEM_SELECT_IMAGE: 
					selected=itemId[select];
					ret=itemId[select];
					break;
					case ITEM_RADIO:
					// Only this item is set; other radio items are not cleared here.
					itemCheck[select]=true;
					ret=itemId[select];
					break;
					case ITEM_EDIT:
					edit=select;
					//inicializuj editovanie polozky
					editDrawShift=0;
					editText=itemText[select];	
					editCursor=editText.length();
					editIndex=0;
					editIndexLast=0;
					editLast=-1;
					// Text fields start in uppercase (11). A group not listed keeps the previous
					// editShift.
					switch (itemGroup[select])
					{
						case EDIT_TEXT:
							editShift=11;
							break;
						case EDIT_NUM:
							editShift=22;
							break;
						case EDIT_PHONE:
							editShift=33;
							break;
						case EDIT_COORD:
							editShift=44;
							break;						
						case EDIT_HEXA:
							editShift=55;
							break;							
					}
					break;
				}
				break;
				case -2: //dole
				if (itemsCount>0) if (++select==itemsCount) select=0;
				break;
				case -1: //hore
				if (itemsCount>0) if (select--==0) select=itemsCount-1;
				break;
			}
		} else
		{
			// vykonanie operacie navratom
			//po uplynuti oneskorenia od posledneho stlacenia klavesy ukonci vyber znaku
			if ((editLast>-1)&&((int)(System.currentTimeMillis()-editTime)>EDIT_KEY_TIME)) 
			{
				// A timed-out pending character is committed before this key is handled, so the
				// press starts a fresh character.
				editIndex=0;
				editLast=-1;
				if (editCursor<editText.length()) editCursor++;
			}
			switch (keyCode)
			{
				case -11: //koniec editovania
				edit=-1;
				break;
				case -8: //zmaz znak
				case -7: 
				if (editLast<0)
				{
					if (editCursor>0) 
					{	
						//z textu vymaze znak pred kurzorom
						editText=editText.substring(0,editCursor-1)+editText.substring(editCursor--,editText.length());
					} else if (editText.length()>0) editText=editText.substring(1,editText.length());
				} else editText=editText.substring(0,editCursor)+editText.substring(editCursor+1,editText.length()); 
				editIndex=0;
				editLast=-1;
				break;
				case -6:
				case -5: //koniec editovania s ulozenim textu
				// Only this path writes editText back to the item; -11 leaves without saving.
				itemText[select]=editText;
				ret=itemId[select];
				edit=-1;
				break;
				case -4: //kurzor dopredu
				editCursor++;
				if (editCursor>editText.length()) editCursor=editText.length();
				editIndex=0;
				editLast=-1;
				break;				
				case -3: //kurzor dozadu 
				editCursor--;
				if (editCursor<0) editCursor=0;
				editIndex=0;
				editLast=-1;
				break;	
				case -2: //kurzor na koniec
				editCursor=editText.length();
				editIndex=0;
				editLast=-1;
				break;
				case -1: //kurzor na zaciatok
				editCursor=0;		
				editIndex=0;
				editLast=-1;
				break;
				case Canvas.KEY_STAR:
				// Star toggles lowercase and uppercase (0 and 11) only in text fields and does
				// nothing in other groups.
				if (itemGroup[select]==EDIT_TEXT) 
				{
					editShift+=11;
					if (editShift==22) editShift=0;
				} 
				break;
				case Canvas.KEY_POUND:
				// '#' becomes 47 so it selects row 0 of the current block.
				keyCode=47;
				break;
			}
			//programovo pridaj znak do stringu
			ss="";
			// Keys 47-57 add a character when there is room, or when the same key is pressed again
			// while pending, since that replaces rather than lengthens.
			if (((keyCode>=47)&&(keyCode<=57))&&((editText.length()<itemMaxLen[select])||((editLast>=0)&&(editLast==keyCode))))
			{
				//okamzite presun kurzor dalej na koncie slova (kedze si nevedel opustit poslednu operaciu)
				if (editLast!=keyCode) 
				{					
					// A different key commits the pending character by stepping past it and
					// restarts the cycle.
					if ((editCursor<editText.length())&&(editLast>=0)) editCursor++;
					editIndex=0;
				}
				ss=EDIT_KEY[editShift+keyCode-47][editIndex];
				editIndexLast=editIndex;
				editIndex++;
				// After the last character of a row, the cycle wraps to the first.
				if (editIndex>=EDIT_KEY[editShift+keyCode-47].length) editIndex=0;
			}
			if (ss.compareTo("")!=0)
			{
				//pridaj ss-text do pozadovaneho textu editText
				if (editCursor<editText.length())
				{
					// Inside the text, a repeated key replaces the pending character at the
					// cursor. A new key inserts and becomes pending, even with a one-character
					// row.
					if (editLast==keyCode)
					{
						editText=editText.substring(0,editCursor)+
						ss+editText.substring(editCursor+1,editText.length());
					} else 
						{
							editText=editText.substring(0,editCursor)+
							ss+editText.substring(editCursor,editText.length());
							editLast=keyCode;
						}
				} else
				{
					editText=editText.substring(0,editCursor)+ss;
					// At the end of the text, a one-character key is committed at once; otherwise
					// it stays pending for cycling.
					if (EDIT_KEY[editShift+keyCode-47].length>1) editLast=keyCode; 
					else 
					{
						editLast=-1;
						editCursor++;
					}
				}
			}
			//precitaj znak z TEXT klavesnice alebo zo standardnej klavesnice do EDITTEXT
			if ((itemGroup[select]==EDIT_TEXT)&&
			((keyCode==32)||((keyCode>=97)&&(keyCode<=122))||((keyCode>=65)&&(keyCode<=90)))&&
			(editText.length()<itemMaxLen[select]))
			{
				// Space and ASCII letters from a full keyboard go straight into text fields, after
				// a pending multi-tap character, and clear the multi-tap state.
				if ((editCursor<editText.length())&&(editLast>=0)) editCursor++;
				editLast=-1;
				editIndex=0;				
				editIndexLast=0;
				if (editCursor<editText.length())
				{
					editText=editText.substring(0,editCursor)+(char)keyCode+
					editText.substring(editCursor,editText.length());
				} else editText=editText.substring(0,editCursor)+(char)keyCode;
				editCursor++;
			}
		}				
		// The timeout window counts from the last press of any key.
		editTime=System.currentTimeMillis();
		return ret;
	}
}
