/*
 * Runs the in-game menu as pages of a PageBrowser built over nine lists. update() reads the
 * confirmed row and fills the list of the page it leads to, so each page shows data prepared by
 * the page before it. keyPressed() handles only the sound page. paint() draws the game state and
 * then the current page, passing this scene so that drawOverlay() and drawListItem() can draw
 * pages 7 and 8 and the rows of pages 3 and 5. init() must run before the other methods, and
 * exit() drops the lists and unloads the hero icons that loadHeroes() added.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class InventoryScene extends Scene
{
	/**
	 * Category codes for Assets.collectItems: usableKinds feeds the use-item list and viewKinds
	 * the browse list. slotKinds holds one single-code array per equipment slot row, picked by the
	 * cursor row on page 5.
	 */
	private static final short[] usableKinds = { 0, 1, 2, 3 };
	private static final short[] viewKinds = { 0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 30 };
	private static final short[][] slotKinds = { { 10 }, { 11 }, { 12 }, { 13 }, { 14 } };
	
	/**
	 * Shared placeholder rows: noneItem shows an empty slot and fills the status list, unequipItem
	 * becomes row 0 of a slot's item list, and useAllItem is the lone target of an item that acts
	 * on the whole party.
	 */
	private Item noneItem = null;
	private Item unequipItem = null;
	private Item useAllItem = null;
	
	private Vector itemList = null;
	private Vector mainMenu = null;
	private Vector optionMenu = null;
	private Vector targetList = null;
	private Vector candidateList = null;
	private Vector slotList = null;
	private Vector resultList = null;
	private Vector pendingList = null;
	
	/**
	 * Pages are numbered by their position in the array built in init(): 1 main menu, 2 options, 3
	 * targetList, 4 candidateList, 5 slotList, 6 itemList, 7 resultList, 8 pendingList, and 0 has
	 * no list.
	 */
	private PageBrowser navigator = null;
	
	/**
	 * Track and loop captured when the sound page opens; they are replayed when the volume rises
	 * out of mute or when cancel restores a level above 0.
	 */
	private int savedTrack = -1;
	private int savedLoop = -1;
	
	/**
	 * Icon id per hero row, so that exit() unloads exactly the images that loadHeroes() added; -1
	 * marks a row with no image.
	 */
	private int[] slotIconIds = new int[ Util.partyCapacity ];
	
	public final void init()
	{
		int i;
		
		for( i = 0; i < Util.partyCapacity; i++ )
			slotIconIds[ i ] = -1;
		
		mainMenu = new Vector();
		optionMenu = new Vector();
		targetList = new Vector();
		candidateList = new Vector();
		slotList = new Vector();
		itemList = new Vector();
		resultList = new Vector();
		pendingList = new Vector();
		
		navigator =
			new PageBrowser( new Vector[]
					{
						null,
						mainMenu,
						optionMenu,
						targetList,
						candidateList,
						slotList,
						itemList,
						resultList,
						pendingList,
					} );
		
		useAllItem =
			new Item( 0, (byte)0, "全体使用", "", 0, null, null );
		
		noneItem =
			new Item( 0, (byte)0, "无","", 0, null, null );
		
		unequipItem =
			new Item( 0, (byte)0, "卸下装备","", 0, null, null );
		
		// The int arrays line up with page numbers: main-menu rows lead to pages 4, 4, 3, 3 and 2,
		// the third option leads to sound page 8, and every slot row leads to item page 3.
		Util.buildMenu(
			mainMenu,
			new String[] { "角色属性", "角色装备", "使用物品", "道具查看", "系统菜单" },
			null,
			new int[] { 4, 4, 3, 3, 2 } );
		
		Util.buildMenu(   
			optionMenu,
			new String[] { "保存进度", "读取进度", "声音设置", "返回主菜单" },
			null,
			new int[] { 0, 0, 8, 0 } );
		
		int[] counts = new int[ Util.equipSlotCount ];
		
		for( i = 0; i < Util.equipSlotCount; i++ )
			counts[ i ] = 3;
		
		Util.buildMenu(
			slotList,
			Util.equipSlotNames,
			null,
			counts );
		
		Assets.loadFrames( "system_14", 3 );
		
		// Page 7 is drawn by drawOverlay() rather than from its rows, so its list holds only two
		// placeholder entries.
		resultList.addElement( noneItem );
		resultList.addElement( noneItem );
		
		navigator.reset();
	}
	
	public final void exit()
	{	
		mainMenu = null;
		optionMenu = null;
		targetList = null;
		candidateList = null;
		slotList = null;
		itemList = null;
		resultList = null;
		pendingList = null;
		
		navigator = null;
		
		useAllItem = null;
		noneItem = null;
		unequipItem = null;
		
		// Only rows filled by loadHeroes() hold an icon id; the others stay at -1 from init().
		for( int i = 0; i < Util.partyCapacity; i++ )
		{
			if( slotIconIds[ i ] == -1 )
				continue;
			
			Assets.unloadImage( "system_17_"
				+ slotIconIds[ i ] );
		}
	}
	
	/**
	 * Rebuilds the list with one row per equipment slot in slot order, so row n matches
	 * actor.equipment[n]; an id of 0 or below shows noneItem. selectState is reset on every row,
	 * including the shared noneItem object.
	 */
	private void fillSlots( Vector list, Actor actor, int unused )
	{
		list.removeAllElements();
		
		for( int i = 0; i < Util.equipSlotCount; i++ )
		{
			Item item = noneItem;
			
			if( actor.equipment[ i ] > 0 )
			{
				item = Assets.getItem( actor.equipment[ i ] );
			}
			
			item.selectState = 0;
			list.addElement( item );
		}
	}
	
	/**
	 * Lists the party in order, stamps each actor with the page its row leads to, and loads that
	 * hero's first icon as image system_17_ plus its id. Row i's id goes to slotIconIds[i], so the
	 * party must not be larger than Util.partyCapacity.
	 */
	private void loadHeroes( Vector list, int nextPage )
	{
		list.removeAllElements();
		
		Vector heroes = game.progress.actors;
		
		for( int i = 0; i < heroes.size(); i++ )
		{
			Actor actor =
				(Actor) heroes.elementAt( i );
			
			actor.nextPage = nextPage;
			list.addElement( actor );
			
			IconInfo iconInfo =
				Assets.getInfo( actor.id );
			
			slotIconIds[ i ] = iconInfo.iconIds[ 0 ];
			
			String icon =
				"system_17_"
					+ slotIconIds[ i ];
			
			Assets.addImage(
				GameData.createImage( "/system/17_" + slotIconIds[ i ] + ".png" ),
				icon );
		}
	}
	
	public final void keyPressed( int keyCode )
	{
		int key = mapKey( keyCode );
		
		switch( navigator.pageIndex )
		{
			case 8:
			{
				// Left and right act here, where nothing polls them: read them now, or the map walks on them.
				if( key == Canvas.LEFT || key == Canvas.RIGHT )
					Keypad.isPressed( getKey( keyCode ), true );
				// Volume runs from 0 to 9 and the player receives ten times that, 0 to 90.
				// Example: at volume 1, LEFT gives 0, which also mutes and stops the track; RIGHT
				// then gives 1 and replays savedTrack.
				switch( key )
				{
					case Canvas.LEFT:
						if( GameData.volume > 0 )
						{
							GameData.volume--;
							game.audio.setVolume(
								GameData.volume * 10 );
						}
						if( GameData.volume <= 0
							&& !game.audio.isMuted() )
						{
							game.audio.setMuted( true );
							game.audio.stop();
							Util.applySoundOption( true, game, 0 );
						}
						break;
					case Canvas.RIGHT:
						if( GameData.volume < 9 )
						{
							GameData.volume++;
							game.audio.setVolume(
								GameData.volume * 10 );
						}
						if( game.audio.isMuted() )
						{
							game.audio.setMuted( false );
							game.audio.play(
								savedTrack,
								savedLoop );
						}
						break;
					// Confirm keeps the new level, applies sound option 0 at volume 0 and 1
					// otherwise, saves the data and requests one navigator step.
					case -6:
					case Canvas.FIRE:
						if( GameData.volume == 0 )
							Util.applySoundOption( true, game, 0 );
						else
							Util.applySoundOption( true, game, 1 );
						GameData.flushData(true);
						navigator.pendingSteps = 1;
						break;
					// Cancel restores the level captured when the sound page was opened, and the
					// muting and the track that going through 0 changed.
					case -7:
						GameData.volume = Util.savedVolumeLevel;
						game.audio.setVolume(
							Util.savedVolumeLevel * 10 );
						Util.applySoundOption( true, game, GameData.volume );
						if( GameData.volume > 0 && !game.audio.isPlaying() )
							game.audio.play( savedTrack, savedLoop );
						GameData.flushData(true);
						navigator.pendingSteps = 1;
						break;
				}
			}
		}	
	}
	
	public final void update()
	{
		// No input is handled while the gate is closed; keys pressed meanwhile would act once the
		// message closes.
		if( game.progress.pendingMessages > 0 )
		{
			Keypad.clear();
			return;
		}
		
		// The branches below key on pageIndex and the returned value: 2 acts on the selected row
		// of that page, and 3 on page 1 leaves for scene 4.
		int selected = navigator.navigate();
		
		
		if( navigator.pageIndex == 1 )
		{
			// Each main-menu row prepares the page it leads to: rows 0 and 1 list the heroes
			// stamped with pages 6 and 5, and rows 2 and 3 collect items into targetList.
			if( selected == 2 )
			{
				if( navigator.selectedIndex == 0 )
				{
					loadHeroes(
						candidateList, 6 );
				}
				if( navigator.selectedIndex == 1 )
				{
					loadHeroes(
						candidateList, 5 );
				}
				if( navigator.selectedIndex == 2 )
				{
					Assets.collectItems(
						usableKinds,
						targetList,
						4 );
				}
				if( navigator.selectedIndex == 3 )
				{
					Assets.collectItems(
						viewKinds,
						targetList,
						0 );
				}
			}
			if( selected == 3 )
			{
				game.progress.changeScene(
					4, 0 );
				return;
			}
		}
		
		if( navigator.pageIndex == 2 && selected == 2 )
		{
			switch( navigator.selectedIndex )
			{
				case 0:
					// A successful save shows a message and leaves for scene 4; a failed save only
					// shows a message and the menu stays.
					if( game.progress.saveGame( 1, false ) )
					{
						game.progress.showMessage(
							-1,
							"存档完成",
							null,
							true );
						game.progress.changeScene(
							4, 0 );
						return;
					}
					game.progress.showMessage(
						-1, "此处不行", null, true );
					break;
				case 1:
					if( game.progress.loadGame( 1 ) == false )
					{
						game.progress.showMessage(
							-1, "无效存档", null, true );
					}
					// A load leaves the scene, whose exit clears the navigator.
					return;
				case 2:
					// Captures the state that the cancel key on the sound page restores.
					savedTrack = game.audio.currentTrack;
					savedLoop = game.audio.currentLoop;
					Util.savedVolumeLevel = GameData.volume;
					break;
				case 3:
					game.audio.shutdown();
					game.showTitle();
					return;
			}
		}
		
		if( navigator.pageIndex == 3 && selected == 2 )
		{
			// peekIndex(1) is the page the browser came from and getIndexAt(1) the row chosen
			// there; together they tell which flow the item list serves.
			int id =
				navigator.peekIndex( 1 );
			
			int index =
				navigator.getIndexAt( 1 );
			
			// Entered from the use-item row: an item with odd useFlags acts on the whole party, so
			// the only target is useAllItem; otherwise each hero is listed as a target.
			if( id == 1 && index == 2 )
			{
				Item item =
					(Item) navigator.currentItem;
				
				if( item.useFlags % 2 > 0 )
				{
					candidateList.removeAllElements();
					candidateList.addElement( useAllItem );
				}
				else
				{
					loadHeroes(
						candidateList, 0 );
				}
			}
			
			if( id == 5 )
			{
				Actor actor =
					(Actor) navigator.getHistoryItem( 2 );
				
				Item newItem =
					(Item) navigator.currentItem;
				
				// Row 0 is unequipItem, inserted by the page-5 branch, so it takes off what is
				// worn in the slot chosen on page 5; other rows equip the chosen item. The worn
				// list is then rebuilt and one step is requested.
				if( navigator.selectedIndex > 0 )
				{
					actor.setEquipped( newItem, true );
				}
				else
				{
					Item equipped =
						Assets.getItem( actor.equipment[
							navigator.getIndexAt( 1 ) ] );
					
					actor.setEquipped(
						equipped, false );
				}
				
				fillSlots(
					itemList, actor, 0 );
				
				navigator.pendingSteps = 1;
			}
		}
		
		if( navigator.pageIndex == 4 && selected == 2 )
		{
			int id =
				navigator.peekIndex( 1 );
			
			int index =
				navigator.getIndexAt( 1 );
			
			// The page-1 row picks the flow here: row 0 relists the heroes stamped with page 7,
			// and row 1 fills itemList with the chosen hero's slots.
			if( id == 1 && index == 0 )
			{
				loadHeroes(
					candidateList, 7 );
			}
			
			if( id == 1 && index == 1 )
			{
				fillSlots(
					itemList,
					(Actor) navigator.currentItem, 0 );
			}
			
			// An item with odd useFlags acts on every party member, otherwise only on the chosen
			// hero. In both cases one copy is consumed and targetList is rebuilt with the new
			// count.
			if( id == 3 )
			{
				Item item =
					(Item) navigator.getHistoryItem( 1 );
				
				if( item.useFlags % 2 > 0 )
				{
					for( int i = 0;
						i < game.progress.actors.size();
						i++ )
					{
						( (Actor)
							game.progress.actors.elementAt( i ) ).useItem(
								item );
					}
				}
				else
				{
					( (Actor) navigator.currentItem ).useItem(
						item );
				}
				Assets.changeItemCount(
					item.id, -1 );
				
				Assets.collectItems(
					usableKinds,
					targetList,
					4 );

				navigator.pendingSteps = 1;
			}
		}
		
		if( navigator.pageIndex == 5
				&& selected == 2 )
		{
			// Each slot row picks one category code; the cursor must stay below the five entries
			// of slotKinds.
			Assets.collectItems(
				slotKinds[ navigator.selectedIndex ],
				targetList, 0 );
			
			Actor actor =
				(Actor) navigator.getHistoryItem( 1 );
			
			// drop items this actor's job cannot wear and items with no spare copy
			for( int i = 0;
				i < targetList.size();
				i++ )
			{
				Item item =
					(Item) targetList.elementAt( i );
				
				short equipCode =
					item.attributes[ 1 ];
				
				// Attribute 1 names the job that may wear the item, with 0 meaning any job. The
				// post-decrement lets the element that slid into this index be checked next; for
				// example, removing index 2 of 5 moves the old index 3 to 2.
				if( ( equipCode != 0
						&& equipCode != actor.job )
						|| item.count == item.equippedCount )
					targetList.removeElementAt(
							i-- );
			}
			
			// Inserted after filtering, so unequipItem is never dropped and always sits at row 0,
			// which the page-3 branch treats as unequip.
			targetList.insertElementAt(
				unequipItem, 0 );
		}
	}
	
	public final void paint(
		Graphics g )
	{
		try
		{
			g.setClip( 0,
				0,
				240,
				320 );
			// The game state is painted first so the menu pages appear over the current scene.
			game.gameState.paint(
				g );
			
			if( navigator.pageIndex != 3
					&& navigator.pageIndex != 5 )
			{
				navigator.paintPage(
					this, g, 0, 50 );
				return;
			}
			
			if( navigator.pageIndex != 5 )
			{
				navigator.paintPage(
					this, g, 5, 180 );
				return;
			}
			
			navigator.paintPage(
				this, g, Util.equipSlotCount, 180 );
		}
		catch( Exception e )
		{
			return;
		}	
	}
	
	public final boolean drawOverlay( Graphics g,
		Vector historyStack )
	{
		if( navigator.pageIndex == 8 )
		{
			Util.paintSoundSettings( g );
			return true;
		}
		
		if( navigator.pageIndex == 7 )
		{
			// History item 1 is the hero chosen on the previous page; getIndexAt(1) is that hero's
			// row, which indexes the icon id stored by loadHeroes().
			Actor actor =
				(Actor) navigator.getHistoryItem(
					1 );
		
			Util.fillPanel(
				g, 32, 56, 176, 208, Util.panelColor );
			
			// Drawing is offset to the panel's corner at 32,56, and the offset is undone before
			// returning so later drawing is not shifted.
			g.translate( 32, 56 );
			g.setColor( 255, 255, 255 );
			
			GameData.drawString(
				g, actor.name, 4, 3 );
			
			Assets.getImage( "system_14" )
				.draw( g, 56, 18 );
			Assets.getImage( "system_15" )
				.draw( g, 9, 73 );
			
			NumberSprite numberSprite;
			
			numberSprite = Assets.getImage( "system_16" );
			// The frame index is job - 1, so job 1 uses frame 0, and the frame's right edge sits
			// at x 80.
			numberSprite.drawFrame(
				g,
				actor.job - 1,
				80 - numberSprite.getWidth(), 20 );
		
			Util.drawNumber( g, "system_11",
				148, 19, actor.getStat( 0, 0 ), false, false );
			Util.drawNumber( g, "system_11",
				112, 35, actor.getStat( 3, 0 ), false, false );
			Util.drawNumber( g, "system_11",
				150, 35, actor.getStat( 2, 3 ), false, false );
			Util.drawNumber( g, "system_11",
				112, 52, actor.getStat( 5, 0 ), false, false );
			Util.drawNumber( g, "system_11",
				150, 52, actor.getStat( 4, 3 ), false, false );
			
			// These four values add parts 0 and 3 of one stat; for example, 12 and 5 show as 17.
			Util.drawNumber( g, "system_11",
				61, 72, actor.getStat( 6, 0 ) + actor.getStat( 6, 3 ), false, false );
			Util.drawNumber( g, "system_11",
				61, 91, actor.getStat( 8, 0 ) + actor.getStat( 8, 3 ), false, false );
			Util.drawNumber( g, "system_11",
				150, 81, actor.getStat( 7, 0 ) + actor.getStat( 7, 3 ), false, false );
			Util.drawNumber( g, "system_11",
				150, 100, actor.getStat( 9, 0 ) + actor.getStat( 9, 3 ), false, false );
			
			Util.drawNumber( g, "system_11",
				128, 147, actor.getStat( 1, 0 ), false, false );
			Util.drawNumber( g, "system_11",
				128, 166, game.progress.money, false, false );
			
			Assets.getImage( "system_17_"
				+ slotIconIds[ navigator.getIndexAt( 1 ) ] ).draw( g, 20, 40 );
			
			g.translate( -32, -56 );
			
			return true;
		}
		
		return false;
	}
	
	public final boolean drawListItem( Graphics g,
		int row, Object rawItem, int x, int y )
	{
		g.setClip( 0, 0,
			240, 320 );
		
		if( navigator.pageIndex == 5 )
		{
			GameData.drawString(
				g, ( (Item) rawItem ).name, x, y );
			
			String name =
				( (Item)
					itemList.elementAt( row ) ).name;
			
			// The worn item for this slot row is centred in a 74-pixel column that starts 41
			// pixels right of x; a 30-pixel name starts at x + 41 + 22 = x + 63.
			GameData.drawString( g, name,
				x + 36 + 5 + ( 74 - GameData.stringWidth( name ) ) / 2, y );
			
			return true;
		}
		
		if( navigator.pageIndex == 3 )
		{
			Item item =
				(Item) rawItem;
			
			int offset = 5;
			
			int[] bounds =
				Util.drawItemHeader( g, x, y, item );
			
			int rx = bounds[ 0 ]; 
			
			int nameWidth =
				bounds[ 2 ];
			
			int amount;
			
			// on the equip page only the copies not yet worn are counted
			if( navigator.peekIndex( 1 ) == 5 )
			{
				amount =
					item.count - item.equippedCount;
			}
			else
			{
				amount =
					item.count;
			}
			
			// A count of 0 or below is shown as 1.
			if( amount <= 0 )
				amount = 1;
			
			String s = item.name;
			
			// Row 0 in the equip flow is unequipItem, centred across 170 pixels with no count;
			// other rows centre the name in 89 pixels after the header and draw the count at x +
			// 144.
			if( navigator.peekIndex( 1 ) == 5
					&& row == 0 )
			{
				GameData.drawString( g, s,
					rx + ( 170 - GameData.stringWidth( s ) ) / 2, y );
			}
			else
			{
				GameData.drawString( g, s,
					rx + nameWidth + ( 89 - GameData.stringWidth( s ) ) / 2, y );
				Util.drawNumber( g, "system_11",
					x + 180 - 21 - 10 - 5, y + offset, amount, true, true );
			}
			
			return true;
		}
		
		return false;
	}
	
	public final boolean isOpaque(
		Graphics g )
	{
		return true;
	}
}
