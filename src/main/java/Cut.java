/**
 * Shows one cut scene, made of a centred background, an optional framed picture and optional text,
 * then waits for a key. Cut_initClass copies references from the GameControl and loads the images.
 * Cut_Render reloads the cutscene strings whenever game.language changes and draws everything.
 * Cut_Update either pauses or sets the next control state to normal, and Cut_Close unloads the
 * images and resets the ids, so a new Cut_initClass is needed before rendering again.
 */
public final class Cut
{
	public GameControl gamecontrol;
	public GameClass game;
	public Renderer renderer;
	public AI ai;

	public String[] cutStrings;
	
	/**
	 * A value of -1 means no picture; the same rule holds for cutTextId and text.
	 */
	public short cutImageId=-1;
	public short cutTextId=-1;
	public int resBackImg=0;
	public int resCutImage=0;
	/**
	 * Kept apart from game.language so that Cut_Render reloads cutStrings on the first frame and
	 * after each language change.
	 */
	public int c_language=-1;

	public static final int CUT_SCENE_TEXT_Y=(10000);	//0x2710
	public static final int CUT_PICTURE=128;
	public static final int CUT_TEXT=128;
	public static final int CUT_PICTURE_SHIFT=8;
	public static final int CUT_MASK=127;
	public static final int CUT_NONE=00;

	public final void Cut_initClass(GameControl gameControl,boolean finalScene,short cutImage,short cutText)
	{
		this.gamecontrol=gameControl;
		this.game=gameControl.game;
		this.renderer=gameControl.renderer;
		this.ai=gameControl.ai;

		cutImageId=cutImage;	//Can be passed -1 for text cut
		cutTextId=cutText;

		c_language=-1;//forces cutStrings to be reloaded

		Cut_PrepareStage();
	}

	public final boolean Cut_PrepareStage()
	{
		if (cutImageId!=-1)
		{
			// The image resource is named by the id in decimal, so id 12 loads "12".
			String buf=new StringBuffer().append("").append(cutImageId).toString();
			
			resCutImage=renderer.RFM_ILoad(buf);
		}

		resBackImg=renderer.RFM_ILoad("t");

		return true;
	}

	public final boolean Cut_Render()
	{
		// Default vertical position of the text, used when a picture occupies the top.
		int textY=CUT_SCENE_TEXT_Y;
		
		//new language loaded, update text strings
		if (c_language!=game.language)
		{
			c_language=game.language;
			// The strings file name is the language prefix followed by "c".
			cutStrings=GameClass.loadStrings(GameClass.languageStrings[game.language]+"c");	//c=cutscene
		}

		if (resBackImg!=0)
		{
			// The shift binds after the subtraction, giving (V_W-width)/2, which centres the image
			// on the virtual screen. A width of 20000 gives x 22768.
			renderer.Renderer_DrawBmpVirtual(resBackImg,Renderer.V_W-renderer.Renderer_GetSpriteWidthVirtual(resBackImg)>>1,0);
		}

		if ((resCutImage!=0) && (cutImageId!=-1))
		{
			{
				int bitmapWidth=renderer.Renderer_GetSpriteWidthVirtual(resCutImage);
				int bitmapHeight=renderer.Renderer_GetSpriteHeightVirtual(resCutImage);
				
				int padding=renderer.convertCoordToVirtual(CUT_PICTURE_SHIFT);
				// The shift binds after the subtraction, centring the padded box: (V_W - width -
				// 2*padding)/2.
				int iconPicX=Renderer.V_W-bitmapWidth-(padding<<1)>>1;
				int iconPicY=padding;
				int iconPicWidth=bitmapWidth+(padding<<1);
				int iconPicHeight=bitmapHeight+(padding<<1);

				int colPicRectCol0=renderer.convertCoordToVirtual(1);
				int colPicRectCol1=renderer.convertCoordToVirtual(2);
				int colPicRectCol2=renderer.convertCoordToVirtual(3);	//not used
				
				int colPicRectCol2Alt=renderer.convertCoordToVirtual(4);
				int colPicRectCol1Alt=renderer.convertCoordToVirtual(5);
				int colPicRectCol0Alt=renderer.convertCoordToVirtual(6);
				
				int colPicRect=renderer.convertCoordToVirtual(7);	//not used
				int colPicRectShift1=renderer.convertCoordToVirtual(8);
				int colPicRectShift2=renderer.convertCoordToVirtual(9);
				int colPicRectCol3=	0x69391B;	
				int colPicRectCol4=	0x8E4A23;

				// A colour-0 box covering the picture plus padding on every side, drawn before the
				// frame lines.
				renderer.Renderer_FillRectVirtual(iconPicX,iconPicY,bitmapWidth+(padding<<1),bitmapHeight+(padding<<1),0);

				// Four horizontal lines in the first frame colour, two inset from the top edge and
				// two from the bottom.
				renderer.Renderer_DrawLineVirtual(iconPicX+colPicRectCol0,iconPicY+colPicRectCol2Alt,iconPicX+iconPicWidth-colPicRectCol1,iconPicY+colPicRectCol2Alt,colPicRectCol3);
				renderer.Renderer_DrawLineVirtual(iconPicX+colPicRectCol0,iconPicY+colPicRectCol1Alt,iconPicX+iconPicWidth-colPicRectCol1,iconPicY+colPicRectCol1Alt,colPicRectCol3);
				renderer.Renderer_DrawLineVirtual(iconPicX+colPicRectCol0,iconPicY+iconPicHeight-colPicRectCol1Alt,iconPicX+iconPicWidth-colPicRectCol1,iconPicY+iconPicHeight-colPicRectCol1Alt,colPicRectCol3);
				renderer.Renderer_DrawLineVirtual(iconPicX+colPicRectCol0,iconPicY+iconPicHeight-colPicRectCol0Alt,iconPicX+iconPicWidth-colPicRectCol1,iconPicY+iconPicHeight-colPicRectCol0Alt,colPicRectCol3);

				// Four vertical lines in the same colour, two inset from each side.
				renderer.Renderer_DrawLineVirtual(iconPicX+colPicRectCol2Alt,iconPicY+colPicRectCol0,iconPicX+colPicRectCol2Alt,iconPicY+iconPicHeight-colPicRectCol1,colPicRectCol3);
				renderer.Renderer_DrawLineVirtual(iconPicX+colPicRectCol1Alt,iconPicY+colPicRectCol0,iconPicX+colPicRectCol1Alt,iconPicY+iconPicHeight-colPicRectCol1,colPicRectCol3);
				renderer.Renderer_DrawLineVirtual(iconPicX+iconPicWidth-colPicRectCol1Alt,iconPicY+colPicRectCol0,iconPicX+iconPicWidth-colPicRectCol1Alt,iconPicY+iconPicHeight-colPicRectCol1,colPicRectCol3);	//R
				renderer.Renderer_DrawLineVirtual(iconPicX+iconPicWidth-colPicRectCol0Alt, iconPicY+colPicRectCol0,iconPicX+iconPicWidth-colPicRectCol0Alt,iconPicY+iconPicHeight-colPicRectCol1,colPicRectCol3);
				
				// The outer outline in the second colour, drawn after the inner lines so it stays
				// on top.
				renderer.Renderer_DrawLineVirtual(iconPicX+colPicRectShift1,iconPicY+colPicRectCol0,iconPicX+iconPicWidth-colPicRectShift2,iconPicY+colPicRectCol0,colPicRectCol4);	//top
				renderer.Renderer_DrawLineVirtual(iconPicX+colPicRectShift1,iconPicY+iconPicHeight-colPicRectCol1,iconPicX+iconPicWidth-colPicRectShift2,iconPicY+iconPicHeight-colPicRectCol1,colPicRectCol4);
				renderer.Renderer_DrawLineVirtual(iconPicX+colPicRectCol0,iconPicY+colPicRectShift1,iconPicX+colPicRectCol0,iconPicY+iconPicHeight-colPicRectShift2,colPicRectCol4);
				renderer.Renderer_DrawLineVirtual(iconPicX+iconPicWidth-colPicRectCol1,iconPicY+colPicRectShift1,iconPicX+iconPicWidth-colPicRectCol1,iconPicY+iconPicHeight-colPicRectShift2,colPicRectCol4);	//right
				
				// Drawn last, inside the padding, so the frame does not cover it.
				renderer.Renderer_DrawBmpVirtual(resCutImage,iconPicX+padding,iconPicY+padding);
			}
		}

		if (cutTextId!=-1)
		{
			//if no picture is shown, move the text to the top
			if (resCutImage!=0 && cutImageId!=-1)
			{
			}
			else
			{
				// Replaces the default position when no picture is drawn.
				textY=20;
			}

			// cutTextId must index a string that exists in the loaded cutscene file.
			renderer.Renderer_DrawTextMultipleVirtual(cutStrings[cutTextId],Renderer.SMALL_FONT,Renderer.RTA_XC,0xffffff,0,textY,0);
		}

		renderer.Renderer_DrawSoftKeys((1<<16)|10);

		return true;
	}

	public final boolean Cut_Update()
	{
		int keys=game.debounceKeyMap;

		// Cancel is checked first, so if both keys arrive in the same frame the pause wins.
		// pauseApp also stops audio.
		if ((keys&(GameClass.KEY_SOFT2|GameClass.KEY_CLR))!=0)
		{
			//User hit Cancel, return to Menu
			gamecontrol.theApp.pauseApp();
			return true;
		}

		if ((keys&(GameClass.KEY_SELECT|GameClass.KEY_SOFT1))!=0)
		{
			gamecontrol.nextGameControlState=GameControl.eGameControlState_Normal;
			return true;
		}

		// Always returns true, whether or not a key was pressed.
		return true;
	}

	public final void Cut_Close()
	{
		cutStrings=null;
		
		// A handle of 0 means nothing was loaded, so unloading is skipped; resetting it to 0 makes
		// a second Cut_Close harmless.
		if (resBackImg!=0)
		{
			renderer.RFM_IUnload(resBackImg);
			resBackImg=0;
		}
		if (resCutImage!=0)
		{
			renderer.RFM_IUnload(resCutImage);
			resCutImage=0;
		}

		cutImageId=-1;
		cutTextId=-1;
	}
}
