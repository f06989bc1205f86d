import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable{

  private static int[] intBuffer;
  private static int counter;
  private static int offset;
  private static byte[] byteData;
  private static byte[] rawBytes;
  private static byte[] byteTable;
  private static int itemCount;
  private static byte[] byteBuffer;
  private static int index;
  private static int value;
  private static byte[] packedBytes;
  private static int step;
  private static int screenWidth;
  private static int screenHeight;
  private static int clipX2;
  private static int clipY2;
  private static int clipWidth;
  private static int clipHeight;
  private static int amount;
  private static int delta;
  private static byte[] itemCounts;
  private static String[] labels;
  private static int[] intTable;
  private static DataOutputStream saveWriter;
  private static DataInputStream inputStream;
  private static boolean active;
  private static boolean editLocked;
  public static Thread gameThread;
  private static GameScreen instance;
  private static boolean paused;
  private static int layer;
  private static int mode;
  private static int number;
  private static int quantity;
  private static int range;
  private static boolean enabled;
  private static int[] slots;
  private static SceneNode[] nodes;
  private static int[] links;
  private static int total;
  private static int angle;
  private static int accumulator;
  private static int[] highScores;
  private static String[] dialogLines;
  private static int activeId;
  private static short[] shortTable;
  private static String text;
  private static int barFullWidth;
  private static int valueX;
  private static int valueY;
  private static int valueZ;
  private static boolean actionPending;
  private static int tally;
  private static int[] entityData;
  private static int selection;
  private static int position;
  private static int duration;
  private static int progress;
  private static int remaining;
  private static int idleTicks;
  private static int elapsed;
  private static Entity[] units;
  private static int unitCursor;
  private static int bookmark;
  private static int[] columns;
  private static int[] startValues;
  private static int[] endValues;
  private static int[] minValues;
  private static int[] maxValues;
  private static int[] stepValues;
  private static short[] shortData;
  private static int cellLimit;
  private static int gridWidth;
  private static int gridHeight;
  private static int[] cellGrid;
  private static int[] cellFlags;
  private static int bombCount;
  private static byte[] mapData;
  private static byte[] levelData;
  private static int currentPlayer;
  private static byte[] commandBuffer;
  private static byte[] arrowBytes;
  private static byte[] arrowIndex;
  private static boolean endFlag;
  private static int barWidth;
  private static int fogMask;
  private static int fadeInTime;
  private static int barMax;
  private static int crossfadeTime;
  private static int duckLevel;
  private static int counterValue;
  private static int scoreValue;
  private static String titleText;
  private static String subtitleText;
  private static int[] animFrames;
  private static boolean focusLocked;
  private static boolean guideVisible;
  private static boolean completedFlag;
  private static int focusId;
  private static int[] channelPitches;
  private static int focusMode;
  private static int bonusFlag;
  private static boolean interactive;
  private static boolean busyFlag;
  private static boolean blink;
  private static byte[] colorBuffer;
  private static boolean awaitingAdvance;
  private static int stageResult;
  private static int dofDistance;
  private static int activeSlot;
  private static int baseY;
  private static int waveIndex;
  private static short[] cosTable;
  private static boolean hasBonus;
  private static int bitFlags;
  private static int phase;
  private static int cutoffHigh;
  private static int hudHeight;
  private static int discount;
  private static int cachedP;
  private static int armorLevel;
  private static int delayFeedback;
  private static int delayMix;
  private static boolean delayOn;
  private static int[] delayBuffer;
  private static int[] eventTable;
  private static int[] chorusBuffer;
  private static int[] flangerBuffer;
  private static int actionType;
  private static int dialogId;
  private static int buttonIndex;
  private static int scriptStep;
  private static int scriptTimer;
  private static int scriptTarget;
  private static int scriptSlot;
  private static int arpSpeed;
  private static int arpIndex;
  private static int arpNotes;


  private static void advanceStage(){
    if (isStageCleared()){
      awaitingAdvance = false;
      // The result is taken before the stage is reset and reloaded. waveIndex advances only when
      // another wave exists, so otherwise it stays on the last wave.
      stageResult = computeStageResult();
      resetStage();
      loadStage();
      if (hasNextWave()){
        waveIndex++;
      }
    }
  }

  // Tier of the current bonus as an index; tier 5 is skipped
  private static int getTierIndex(){
    int _tier = scoreToTier(bonusFlag);

    if (_tier == 0){
      return -1;
    }
    if (_tier == 5){
      return -1;
    }
    // Tiers above 5 shift down by one so the indices stay contiguous: 4 stays 4, 6 becomes 5 and 7
    // becomes 6.
    if (_tier > 5){
      _tier--;
    }
    return _tier;
  }


  private static void resetSelection(){
    // -1 marks no selection, and getFrameBase then returns 0.
    dofDistance = -1;
    activeSlot = -1;
    waveIndex = 0;
    baseY = -1;
  }


  private static void processInput(){

    finishAction();

    // Both dofDistance checks must come before resetSelection, which sets it to -1.
    if (dofDistance == 1){

      focusMode = 5;
      
      playCue(
              channelPitches[focusMode], 
              (screenWidth >> 1), 
              (screenHeight >> 1), 
              3);

      selectItem(focusMode + 100);
      busyFlag = true;
    }

    if (dofDistance == 4){
      itemCounts[181]++;
    }

    resetSelection();
    resetSequence();

    popStateValue();
    
    if (isValidNode(focusId)){

      // Walks the node's list once, starting at its first entry
      int _next = (nodes[findNodeSlot(focusId)].viewX > 0 ? 
                   nodes[findNodeSlot(focusId)].turnCounter[0] : 
                   -1);

      for (int _i = 0; 
           _i < nodes[findNodeSlot(focusId)].viewX; ) {
        
        updateNodeState(_next, true);
        
        int[] _arr = nodes[findNodeSlot(focusId)].turnCounter;
        // The index is incremented before the modulo, so the last pass wraps to entry 0, which is
        // read but not updated again. A viewX of 0 skips the loop.
        _i++;
        _next = _arr[_i % nodes[findNodeSlot(focusId)].viewX];
      }
    }

    clearInput();
  }

  private static int getSteeringOffset(){
    int _neutral = screenWidth >> 1;
    int _phase = currentKeyframeId();
    int _result = _neutral;

    if (_phase == 0){
      
      // The clamp keeps the result within plus or minus neutral.
      int _t = clamp(evaluateCurve(0), 0, 16384);
      // Blends from -neutral to +neutral in 14-bit fixed point. With screenWidth 240, t 0 gives
      // -120, t 8192 gives 0 and t 16384 gives 120. Any other keyframe returns the neutral 120
      // unchanged.
      _result = 
        (-_neutral * (16384 - _t) + 
         _neutral * _t) >> 14;
    }

    return _result;
  }


  /**
   * Each wave takes six entries. dofDistance 0 to 3 picks a block at offset 0, 30, 66 or 90, so
   * wave 2 with dofDistance 1 gives 42. Any other value, including the -1 set by resetSelection,
   * returns 0 whatever the wave.
   */
  private static int getFrameBase(){

    int _yield = waveIndex * 6; // Frame base index

    if (dofDistance == 0){
      return _yield;
    }
    
    if (dofDistance == 1){
      return _yield + 30;
    }
    else if (dofDistance == 2){
      return _yield + 66;
    }
    else if (dofDistance == 3){
      return _yield + 90;
    }
    else {
      return 0;
    }
  }
  

  private static int getScaledValue(){
    
    int _frameBase = getFrameBase();
    // Scales by 362/1024, about 0.354, so an entry of 1000 gives 353.
    return (cosTable[_frameBase + 5] * 362) >> 10;
  }

  private static int getPanelX(){

    // The second value is two fifths of the height plus 17: screenHeight 320 gives (160 << 2) / 5
    // + 17 = 145.
    return packFixed(
                     (screenWidth >> 1) - 90, 
                     (screenHeight >> 1 << 2) / 5 + 17);
  }

  private static int getStatusCode(){
    if (!isBonusMode()){
      return 4;
    }

    if (isBonusMode()){
      return 4;
    }

    else {
      int _frameBase = getFrameBase();
      return cosTable[_frameBase + 3];
    }
  }

  private static int getStatusIcon(){
    int _glyph = getStatusCode();

    if (_glyph == 1 || _glyph == 2){
      return 740;
    }
    else if (_glyph == 4 || _glyph == 3){
      return 735;
    }
    else { return -1; }
  }


  private static int getStatusLevel(){

    if (!isBonusMode()){
      return 4;
    }
        
    else if (isBonusMode()){
      int _tier = scoreToTier(bonusFlag);
      
      if (_tier < 5){
        return 4;
      }
      else {
        return 0;
      }
    }
    else {
      int _frameBase = getFrameBase();
      return cosTable[_frameBase + 2];
    }
  }


  private static void saveState4(){
    try{
      if ((hasBonus == false)){
        return;
      }

      // The write order is the record layout. loadState4 reads these thirteen ints in the same
      // order, then the cell count and the cells. Any exception stops writing silently and leaves
      // a partial record.
      saveWriter.writeInt(phase);
      saveWriter.writeInt(cutoffHigh);
      saveWriter.writeInt(hudHeight);
      saveWriter.writeInt(discount);
      saveWriter.writeInt(delayFeedback);
      saveWriter.writeInt(delayMix);
      saveWriter.writeInt(bitFlags);
      saveWriter.writeInt(cachedP);
      saveWriter.writeInt(armorLevel);
      saveWriter.writeInt(crossfadeTime);
      saveWriter.writeInt(duckLevel);
      saveWriter.writeInt(fogMask);
      saveWriter.writeInt(fadeInTime);

      int _tmp = (gridWidth * gridHeight);

      saveWriter.writeInt(_tmp);
            
      for (int _i = 0; _i < _tmp; _i++){
        saveWriter.writeInt(cellGrid[_i]);
      }
    }catch (Exception _e){}
  }

  private static void loadState4(){
    try{
      if ((hasBonus == false)){
        return;
      }

      phase = inputStream.readInt();
      cutoffHigh = inputStream.readInt();
      hudHeight = inputStream.readInt();
      discount = inputStream.readInt();
      delayFeedback = inputStream.readInt();
      delayMix = inputStream.readInt();
      bitFlags = inputStream.readInt();
      cachedP = inputStream.readInt();
      armorLevel = inputStream.readInt();
      crossfadeTime = inputStream.readInt();
      duckLevel = inputStream.readInt();
      fogMask = inputStream.readInt();
      fadeInTime = inputStream.readInt();

      int _tmp = inputStream.readInt();

      // Reads at most cellGrid.length values even if the stored count is larger; any extra values
      // stay unread in the stream. hasBonus must have the value it had at save time, or nothing is
      // read at all.
      for (int _i = 0; (_i < _tmp && _i < cellGrid.length); _i++){
        cellGrid[_i] = inputStream.readInt();
      }
    }catch (Exception _e){}
  }

  private static void clearBuffers(){
    delayBuffer = null;
    eventTable = null;
    chorusBuffer = null;
  }

  // The top byte selects the command, the lower bits carry its argument
  private static void applyCommand(int param){

    switch ((param & 0xFF000000) | 0){
    case 0x01000000: {
      
      int _val3 = param | 0;
      int _count3 = 0;
      int _cmdGroup = 1024;
      
      // Types 1 to 6 use bits 0 to 17. For example, param 0x01000010 asks for two records of type
      // 2, because bits 3 to 5 hold 2, and none of any other type.
      for (int _type = 1; (_type | 0) <= 6; _type++) {
        // Three bits per type hold the wanted number of records
        int _i2 = (_val3 >> ((_type - 1 | 0) * 3)) & 7;
        
        // Exits only once the records of this type among slots 1 to cellLimit number at least _i2.
        // Each pass recounts them from scratch.
        while (true) {
          int _t2 = _type | 0;

          int _n2 = 0;
          
          for (int _j2 = 1; (_j2 | 0) <= cellLimit; _j2++) {
            int _tmp9 = (getRecordField(_j2, 0) | 0);
                    
            if ((_tmp9 | 0) == (_t2 | 0)){
              _n2 = (_n2 | 0) + 1;
            }
          }

          if (!((_n2 | 0) < (_i2 | 0))){
            break;
          }

          int _free;
                
          if ((_free = findSlotByType((_type | 0) + 21 - 1, false)
               ) > 0){
              
            drawItemIcons(_free, -1, 2500);
            _count3++;
          }
        }

        // Type 5 adds its chorusBuffer mask only once bit 5 is set, which command 0x05 does. This
        // reads chorusBuffer, so this case must not run after clearBuffers until the buffer is set
        // again.
        if ((_i2 | 0) > 0 && 
            ((_type | 0) != 5 || (bitFlags & (1 << 5)) != 0)){
              
          _cmdGroup = (_cmdGroup | 0) | 
            chorusBuffer[_type - 1];
        }
      }


      setInputMask(_cmdGroup | 0);

      // The follow-up actions run only if at least one record was placed. A command that is
      // already satisfied changes only the input mask.
      if (_count3 > 0){
        removeEntities(37);

        enqueueAction(8, 160, -1, -1);
        addEntity(1, 37, -1, 1200);

        delayOn = true;
      
        markReachable(false);
      }
    
      break;
    }

    case 0x02000000: {
      // For example, 0x02050123 gives crossfadeTime 5000 from byte 0x05 and duckLevel 291 from the
      // low 12 bits. Bits 12 to 15 are ignored.
      crossfadeTime = ((param >> 16) & 255) * 1000;
      duckLevel = param & 4095;

      break;
    }

    case 0x03000000: {
      // Turns a percentage into 14-bit fixed point: 50 gives 8192 and 100 gives 16384. The product
      // stays below 2^31 for any 16-bit input.
      hudHeight = 16384 * (param & 65535) / 100;          
      break;
    }

    case 0x04000000: {
      discount = param & 65535;

      break;
    }

    case 0x05000000: {
      bitFlags = (bitFlags | (1 << 5)
                  ); // Bit 5
      break;
    }
    
    case 0x06000000: {

      bitFlags = (bitFlags | (1 << 27));
      delayOn = true;

      int _itemCode = getRouteCost(27);

      drawItemIcons(
                    _itemCode, 
                    -1, 2500);

      break;
    }

    case 0x07000000: {
      bitFlags = (bitFlags | (1 << 28));
      delayOn = true;

      int _itemCode = getRouteCost(28);

      drawItemIcons(
                    _itemCode, 
                    -1, 2500);

      break;
    }

    case 0x08000000: {
      // Bit 31 is the sign bit, so bitFlags turns negative. Test it with a mask, never by
      // comparing against zero.
      bitFlags = (bitFlags | (1 << 31));
      delayOn = true;

      int _itemCode = getRouteCost(31);

      drawItemIcons(
                    _itemCode, 
                    -1, 2500);
      break;
    }

    case 0x0D000000: {
      int _bombCount = param & 65535;

      // Adds only the difference from the previous armorLevel, so resending the same value leaves
      // bombCount unchanged. For example, 3 then 5 adds 2.
      bombCount = bombCount + (_bombCount - armorLevel);
      armorLevel = _bombCount;
      delayOn = true;

      int _itemCode = getRouteCost(9);

      drawItemIcons(
                    _itemCode , 
                    -1, 2500);

      break;
    }

    case 0x09000000: {
      int _itemCode = createUnit(2, 8, 0);
      
      if ((_itemCode | 0) > 0){
        delayOn = true;
      }

      break;
    }

    case 0x0A000000: {
      if (createUnit(3, 2, 0) > 0){
        delayOn = true;
      }

      break;
    }

    case 0x0B000000: {
      
      if (createUnit(4, 4, 0) > 0){
        delayOn = true;
      }

      break;
    }

    case 0x0C000000: {
      cachedP = param & 65535;
      delayOn = true;

      int _itemCode = getRouteCost(8);

      drawItemIcons(
                    _itemCode , 
                    -1, 2500);

      break;
    }

    } // End switch


  }

  private static String buildLabel(){

    StringBuffer _buf = new StringBuffer();
    
    // Each of the ten rows starts again from template labels[46]. highScores needs at least 20
    // entries: 0 to 9 are formatted for placeholder 3, and 10 to 19 are printed raw for
    // placeholder 1.
    for (int _i = 0; (_i | 0) < 10; _i++) {
      String _msg = labels[46];
      String _name = highScores[_i+10] + "";
      _msg = replacePlaceholder(_msg, _name, 1);
      _msg = replacePlaceholder(_msg, dialogLines[_i], 2);
      _msg = replacePlaceholder(_msg, formatScore(highScores[_i]), 3);
      _buf.append(_msg);
    }
    
    String _b = _buf.toString();

    return _b;
  }

  
  private static void showTitle(){
    enqueueAction(5, 7697777, 1, -1);    
  }
    
  // Returns a packed size: first value in the high 16 bits, second in the low 16 bits
  private static int getResourceId(int p0, int p1){

    // For every actionType, a p1 that its own cases do not return falls through to the shared
    // range and switch below.
    if (actionType == 1){
      switch (p1){
      default: break;
      case 1: { return 0x1001C; }
      case 3:
      case 4:
      case 6: {
        // Both halves come from flangerBuffer. Entry 6 must lie in 0 to 65535, or it spills into
        // the high half.
        return (flangerBuffer[5] << 16) | 
          flangerBuffer[6]; }
      case 5: {
        return getBorderStyle(); }
      case 8: { return 0x170015; }
      case 10: { return 0x170015; }
      case 18: { return 0x10001; }
      case 19:
        if (hasBonus) { return 0x10001; }
        else { return (0x8D0000 | 42); }
      case 9: {
        int _l_x = measureText(3, scoreValue + "");
        return _l_x << 16 | fontMetric(3); }
      case 11: {
        int _l_x = measureText(3, counterValue + "");
        return _l_x << 16 | fontMetric(3); }
      }
    }
    else if (actionType == 2){
      switch (p1){
      default: break;
      case 1:
      case 2:
        return 0x10000 | flangerBuffer[6];

      }
    }
    else if (actionType == 3){
      if (p1 >= 1 && p1 <= 21){
        int _icon = 
          getAchievementIcon(p1 - 1);

        int _x = getIconX(_icon);
        int _y = getIconY(_icon);
        return (_x << 16) | _y;
      }
    }

    if (p1 >= 31 && p1 <= 42){
      int _i;

      if ((editLocked == false && active) ||
          (active == false)){

        // p1 31 to 42 maps to ids 1581 to 1592. That id's size is returned unless active and
        // editLocked are both true, in which case the result is 0x10001.
        _i = (-31 + p1 + 1581);
        int _x = getIconX(_i);
        int _y = getIconY(_i);
        return (_x << 16) | _y;
      }
      else { return 0x10001; }
    }

    switch (p1){
    default: { return 0; }
    case 20: {
      int _i = getScreenMusicId();
      if (_i > -1){
        int _x = getIconX(_i);
        int _y = getIconY(_i);
        if (_i == 887){
          _y += 17;
        }
        return (_x << 16) | _y;
      }
      else { return 0; }
    }
    
    case 43: { return 0x240024; }

    case 44: { return 0x11000D; }
    case 45: { return 0x130011; }
    case 46: { return 0x100000 | 16; }
    case 47: { return 0x430014; }

    case 105:
    case 103: { return 0x2D0036; }
    case 108:
    case 107: { return 0x1C002B; }
    case 109: { return 0x250038; }
    case 120: { return 0x230041; }
    case 99: { return getBorderStyle(); }
    }
  }

  /**
   * Maps 3 to 4, 2 to 5 and 4 to 6. Every other value, including 1, maps to 3.
   */
  private static int mapDirection(int dir){
    if (dir == 3){ return 4; }
    if (dir == 2){ return 5; }
    if (dir == 4){ return 6; }
    else { return 3; }
  }

  private static int getBorderStyle(){
    // The high half is 1. The low half is 0 in state 16 and 16 otherwise.
    return 65536 | (4 * (peekState() == 16? 0 : 4));
  }

  // Draws the bar as a row of glyphs 25px apart, clipped to the bar area
  private static void drawHealthBar(int y){

    int _rectanglesize = 4 * (peekState() == 16? 0 : 4);
    int _gap = 2;

    // The bar spans its full width in state 16 and 80% of it otherwise.
    int _percent = peekState() == 16? 100 : 80;
    int _y = y + (_rectanglesize / 2) - _gap;
    int _totalWidth = (barFullWidth * _percent) / 100;

    int _progress = _totalWidth;
    int _x = (screenWidth >> 1) - (_totalWidth / 2);

    // The clip values are copied first and passed back to drawFill after the glyphs.
    int _clipX2 = clipX2;
    int _clipY2 = clipY2;
    int _clipWidth2 = clipWidth;
    int _clipHeight2 = clipHeight;

    drawFill(
             _x, max(_y, _clipY2), 
             _totalWidth, 
             min(getBorderStyle(), _clipHeight2 + _clipY2 - _y));

    // One glyph is drawn for each 25px started, so the last one may overrun: a 160px bar draws 7
    // glyphs covering 175px.
    for (; _progress > 0; _progress -= 25){

      drawGlyph(5, _x, _y, 20, 0);
      _x += 25;
    }     


    drawFill(
             _clipX2, _clipY2, 
             _clipWidth2, 
             _clipHeight2);
    
  }


  private static void drawOverlay(int x, int y, int w, int h, int alpha){

    // Only the six values 0x12001 to 0x12006 are drawn, and only when x lies within one screen
    // width on either side.
    if (alpha >= 0x12001 && alpha < 0x12007 && 
        x > -screenWidth && x < screenWidth){
      int _radius = 7;
      // The side margin is the larger of half the width beyond 240 and a sixteenth of the width,
      // for example 15 at width 240. The radius of 7 widens the box by 7 on each side.
      int _newX = x + 
        max(
            (screenWidth - 240) >> 1, 
            screenWidth >> 4) - _radius;

      int _newY = y + ((screenHeight >> 4) + 14) - _radius;
      int _newW = w - (max(
                           (screenWidth - 240) >> 1, 
                           screenWidth >> 4) << 1) + (_radius << 1);
    
      // The bottom term reduces to 31 + screenHeight/32. At height 320 the top margin is 34 and
      // the bottom 41, so the box is h - 61 high.
      int _newH = h - ((screenHeight >> 4) + 14) - 
        (screenHeight - (screenHeight - 31 - 
                         (screenHeight >> 5))) + (_radius << 1);

      drawIconByType(_newX, _newY, 
                     _newW, _newH, 
                     2);
    
    }
  }


  private static void drawMenuItems(int group){

    if (group == dialogId){
            
      // Button labels sit at every other entry, starting from 57.
      String label = labels[57 + buttonIndex * 2];
      int radius = 6;

      if (screenWidth < 275){
        radius = 4;
      }

      measureText(radius, label);
      fontMetric(radius);
      
      int y = screenHeight >> 5;
      
      // 17: top, horizontally centred
      drawCenteredLabel(
                        radius, label, screenWidth >> 1, 
                        
                        y, 
                        17);
      
      // + binds before >>, so this is the midpoint of screenHeight and screenHeight - 31 -
      // screenHeight/32, which is 299 at height 320.
      y = 
        (
         screenHeight + 
         (screenHeight - 31 - (screenHeight >> 5)) >> 1);

      int c = buttonIndex;
      int c2 = 6;

      // Six dots are drawn 11px apart, starting 29px left of centre. The dot at buttonIndex uses
      // glyph 0.
      int x = (screenWidth >> 1) - 29;
      for (int _i = 0; _i < c2; _i++){

        drawGlyph((_i == c? 0 : 1), x, y, 20, 0);
        x += 11;
      }
      
      
    }

  }


  /**
   * One script tick. Outside state 7 it decides whether scriptTarget moves past scriptStep. Once
   * it does, the step advances by one and that step's prompt and side effects run. In state 7 it
   * only waits for the condition that pops the state.
   */
  private static void updateScene(){
    scriptTimer += 25;

    if ((peekState() != 7)){

      if ((scriptStep == 9 || scriptStep == 10) && !isActive(scriptSlot)){
        removeEntities(42);
      }

      if ((scriptStep == 32)){
        barMax = barWidth;
      }

      focusLocked = false;

      if (
          (scriptStep < 2 && !isActive(currentPlayer)) || (
            scriptStep == 2 && 
            getSlot(scriptSlot, 2) >= 0) || (
            scriptStep == 11 && 
            getSlot(currentPlayer, 13) > 0
            ) || (
            scriptStep == 13 && 
            getSlot(currentPlayer, 13) == 0
            ) || (
            scriptStep == 15 && 
            peekState() == 8 && 
            isReady(600)
            ) || (
            scriptStep == 21 && 
            !isMenuState() && 
            getSlot(currentPlayer, 13) == 0 && 
            arpNotes >= 2
            ) || (
            scriptStep == 24 && 
            getSlot(currentPlayer, 13) > 0
            ) || (
            scriptStep == 25 && 
            getSlot(currentPlayer, 13) == 0
            ) || (
            scriptStep == 26 && 
            !isActive(arpSpeed)
            ) || (
            (scriptStep > 30 && scriptStep < 34) && 
            getSlot(currentPlayer, 13) == 0
            )
          ){

        // scriptTarget moves one ahead, so the step advances further down in this same call.
        scriptTarget++;

        if ((scriptStep == 26)){
          setFocusFromSlot(
                           arpIndex = getSlot(scriptSlot, 9), 
                           true);
        }
      }
      else if (scriptStep == 3){
        scriptTarget += 3; scriptStep += 2;
      }
      else if (scriptStep == 6 && !isActive(scriptSlot)){
        scriptStep = 99; scriptTarget = 100;
      }
      else if (scriptStep == 14){
        scriptStep = 101; scriptTarget = 102;
      }
      else if (scriptStep == 100 || 
               scriptStep == 102 || 
               scriptStep == 302 || 
               scriptStep == 304){
        scriptTarget += 1;
      }
      else if (scriptStep == 101){
        if ((isActive(scriptSlot))){
          if ((unitCursor == bookmark) || 
              units[unitCursor].state >= 3){
            }
          else {
             tryPauseAction();
          }
        }
        else {
          int _eSlot = getSlot(scriptSlot, 9);
          int _tmp = getRecordField(_eSlot, 0);

          if (_tmp == 2){
            scriptStep = 11; scriptTarget = 12;

            setFocusFromSlot(
                             arpIndex = _eSlot, 
                             true);
          }
        }
      }
      else if (scriptStep == 103){
        int _tmp = 0;

        if (isActive(scriptSlot)){
          tryPauseAction();
        }
        else {
          int _eSlot = getSlot(scriptSlot, 9);

          if ((_tmp = getRecordField(_eSlot, 0)) == 3){
            scriptStep = 14; scriptTarget = 15;

            setFocusFromSlot(
                             arpIndex = _eSlot, 
                             true);
          }
        }
      }
      else if (scriptStep == 21){
        if ((isMenuState() == false)){

          if (arpNotes == 1){
            scriptStep = 199; scriptTarget = 200;
          }

        }
      }
      else if (scriptStep == 200 && !isActive(arpSpeed)){
        scriptStep = 200; scriptTarget = 201;
      }
      else if (scriptStep == 201){
        scriptStep = 301; scriptTarget = 302;
      }
      else if (scriptStep == 303){
        int _tmp = 0;

        if (isActive(arpSpeed)){
          tryPauseAction();
        }
        else {
          int _eSlot = getSlot(arpSpeed, 9);

          if ((_tmp = getRecordField(_eSlot, 0)) == 3){
            scriptStep = 14; scriptTarget = 15;

            setFocusFromSlot(
                             arpIndex = _eSlot, 
                             true);
          }
        }
      }
      else if (scriptStep == 22){
        scriptStep = 303; scriptTarget = 304;
      }
      else if (scriptStep == 305){
        int _tmp = 0;

        if (isActive(arpSpeed)){
          tryPauseAction();
        }
        else {
          int _eSlot = getSlot(arpSpeed, 9);

          if ((_tmp = getRecordField(_eSlot, 0)) == 4){
            scriptStep = 23; scriptTarget = 24;

            setFocusFromSlot(
                             arpIndex = _eSlot, 
                             true);
          }
        }
      }
 
      else if (scriptStep == 27){
        if (getSlot(currentPlayer, 13) > 0){

          scriptStep += 3; scriptTarget += 4;
        }
      }

      if ((scriptTarget > scriptStep)){
        scriptTimer = 0;

        // The side sequences entered at 100 to 103 and 302 to 305 take prompt labels from 289
        // upward. For example, stepping into 100 shows label 289, and stepping into 302 shows
        // label 291.
        if ((scriptStep >= 99 && scriptStep < 103)){
          scriptStep++;
          pushState(7);

          enqueueAction(10, 
                        289 + scriptStep - 100, 
                        -1, -1);
            
          guideVisible = false;
        }
        else if (scriptStep >= 301 && scriptStep < 305){
          scriptStep++;
          pushState(7);

          enqueueAction(10, 
                        289 + scriptStep - 300, 
                        -1, -1);

          guideVisible = false;
        }
        else if ((scriptStep >= 199 && scriptStep < 202)){
          scriptStep++;
          pushState(7);

          // Steps 200 to 202 take labels from 286 upward. Only step 201 uses sound 99 with loop 0.
          int _snd = 10;
          int _loop = -1;

          if ((scriptStep == 201)){
            _snd = 99;
            _loop = 0;
          }
            
          enqueueAction(_snd, 
                        286 + scriptStep - 200, 
                        _loop, -1);
        }
        else {

          // Main steps read label 246 + new step - 1. An empty or missing label still advances the
          // step, but pushes no state and queues no prompt.
          String _tmp = labels[
                               246 + (scriptStep + 1) - 1];

          scriptStep++;
            
          if ((_tmp == null || 
               _tmp.length() <= 0)){
          }
          else {
            pushState(7);

            int _snd = 10;
            int _loop = -1;

            if (scriptStep <= 2 || 
                scriptStep == 6 || 
                scriptStep == 14 || 
                scriptStep == 22 || 
                scriptStep >= 30 || 
                scriptStep == 201 || 
                scriptStep == 16){
              _snd = 99;
              _loop = 0;
            }
              
            enqueueAction(_snd, 
                          246 + scriptStep - 1, 
                          _loop, -1);
          }
        }

        if ((scriptStep == 3)){
          int _id; 
          offsetEntity(_id = addEntity(4, 42, -1, 1000), -18, -49);

          // entityData holds ten ints per entity, and field 7 of this one stores scriptSlot.
          entityData[_id * 10 + 7] = scriptSlot;
        }

        else if ((scriptStep == 6)){
          guideVisible = true;
          completedFlag = false;
        }


        else if ((scriptStep == 7)){
          focusLocked = true;
          setFocusFromSlot(arpIndex = findIdleRecord(2), false);
          spawnAtAnchor(41, arpIndex, 0, 0);
        }
        else if (scriptStep == 8){
          setFocusFromSlot(getSlot(scriptSlot, 9), false);
        }
        else if (scriptStep == 10){
          guideVisible = true;
        }
        else if (scriptStep == 11){
          // Nothing happens at this step
        }
        else if (scriptStep == 12){
          guideVisible = false;
          completedFlag = false;
          setBarPercent(10);
        }
        else if (scriptStep == 13){
          guideVisible = true;
          removeEntities(41);
        }
        else if (scriptStep == 14){
          computeHint(3);
        }
        else if (scriptStep == 15){
          guideVisible = false;
          removeEntities(41);
          setBarPercent(20);
          endFlag = true;
        }
        else if (scriptStep == 16){
          removeEntities(41);
        }
        else if (scriptStep == 22){
          computeHint(4);
        }
        else if (scriptStep == 24){
          removeEntities(41);
          setBarPercent(30);
        }
        else if (scriptStep == 25){
          removeEntities(41);
        }
        else if (scriptStep == 27){
          computeHint(7);
          removeEntities(42);
          setBarPercent(40);
        }

        else if (scriptStep == 28){
          
          removeEntities(42);
        }
        else if (scriptStep == 29){
          removeEntities(41);
        }
        else if (scriptStep == 31){
          removeEntities(41);
        }
        else if (scriptStep == 33 || scriptStep == 32){
          removeEntities(41);
        }

        else if (scriptStep == 200){
          removeEntities(42);
          removeEntities(41);

          int _id; 
          offsetEntity(_id = addEntity(4, 42, -1, 1000), -18, -49);

          entityData[_id * 10 + 7] = arpSpeed;
        }
        else if (scriptStep >= 30 && scriptStep <= 34){
          removeEntities(41);
        }

        
      }
    }
    else {
      if (scriptStep == 3 && !isActive(scriptSlot)){
        popStateValue();
      }
      else if (scriptStep == 100 || 
               scriptStep == 102 || 
               scriptStep == 302 || 
               scriptStep == 304){
        scriptStep++;
      }
      else if (scriptStep == 101 || 
               scriptStep == 103){
        if ((hasEntityOfType(scriptSlot) == false && 
             !isActive(scriptSlot))){
          popStateValue();
        }
      }
      else if (scriptStep == 200){
        popStateValue();
      }
      else if (scriptStep == 303 || scriptStep == 305){
        if ((hasEntityOfType(arpSpeed) == false && 
             !isActive(arpSpeed))){
          popStateValue();
        }
      }
      else if (scriptStep == 28 || scriptStep == 29){
        popStateValue();
      }
    }

    

    // barWidth grows by 25 per tick after step 31. Step 32 copies it into barMax beforehand.
    if (scriptStep > 31){
      barWidth += 25;
    }
  }


  /**
   * Returns true only when it jumps to step 20. Steps 20 and 21 pop a state-8 layer and resume
   * instead. Other steps go to step 18 unless they are already there with an action pending.
   */
  private static boolean handleBackKey(){
    if (getCurrentTier() > 0 &&
        scriptStep != 20 &&
        scriptStep != 21){
      setState(20);
      return true;
    }
    else if (scriptStep == 20 || scriptStep == 21){

      if (peekState() == 8){
        popStateValue();
      }

      tryPauseAction();
    }
    else {
      if ((scriptStep != 18 || !actionPending)){
        setState(18);
      }    
    }

    return false;
  }

  
  private static boolean isPauseState(){
    if (scriptStep == 15){ return true; }
    else { return false; }
  }

  private static boolean isIdleState(){
    if (scriptStep == 20){ return true; }
    else { 
      return false; 
    } 
    
  }


  // Jumps the script to the given step
  private static void setState(int target){
    scriptTarget = target;
    // scriptStep is left one below target, the same gap updateScene uses to step forward.
    scriptStep = target - 1;


    if (target == 21){
      
      popStateValue();

      tryPauseAction();
    }
    else if ((target == 17 || 
              target == 21 || 
              target == 16)){
      if (peekState() == 7){
        popStateValue();
      }

      tryPauseAction();
    }
    else {
      // Queues label 246 + target - 1, the same index updateScene uses when it enters target.
      enqueueAction(10, 246 + scriptStep, -1, -1);

      if ((target == 18 || target == 19)){
        idleTicks = 0;
      }
    }

    if ((target == 20 && 
         peekState() == 7)){
      popStateValue();
    }
  }

}
