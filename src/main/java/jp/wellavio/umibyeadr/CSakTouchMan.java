/*
 * Tracks up to a fixed number of screen pointers in a pool of reusable slots, filled from Android
 * MotionEvents by AnalyzeTouchEvent. Each slot's m_History is 0 while a pointer holds it; free
 * slots carry 1, 2, 3 and so on, and Alloc always takes the one marked 1. Free puts a released
 * slot at the back of that free order. Update must run once per frame: a fresh slot stays hidden
 * from Get and Scan until one Update has raised its m_Count from -1 to 0.
 */
package jp.wellavio.umibyeadr;

import android.view.MotionEvent;

public class CSakTouchMan {
    public class CTouchInfo
    {
        public float GetPosX() { return m_PosX; }
        public float GetPosY() { return m_PosY; }
        public int   GetId()   { return m_PointerId; }
        public void  SetPos( float posx, float posy )
        {
            m_PosX = posx;
            m_PosY = posy;
        }
        private float m_PosY = 0.0f;
        private float m_PosX = 0.0f;
        /**
         * 0 while a pointer holds the slot; otherwise the slot's place in the free order, 1 being
         * the next one Alloc returns.
         */
        private int   m_History = 1;
        /**
         * -1 right after Alloc, so Get and Scan skip the slot; after that, the number of Update
         * calls while held, stopping at 3600.
         */
        private int   m_Count = -1;
        private int   m_PointerId = 0;
    }

    /**
     * maxtouch fixes the pool size for the object's lifetime, and Reset then puts every slot in
     * the free order.
     */
    public CSakTouchMan( int maxtouch )
    {
        m_iBufCount = maxtouch;
        m_TouchInfoBuf = new CTouchInfo[m_iBufCount];
        for( int i = 0; i < m_iBufCount; i++ ) m_TouchInfoBuf[i] = new CTouchInfo();
        Reset();
    }

    public void Reset()
    {
        if( m_TouchInfoBuf == null ) return;
        int idx = 0;
        while( idx < m_iBufCount )
        {
            // Gives slot idx the free rank idx+1 and a count of 0, so with 3 slots the ranks are
            // 1,2,3 and slot 0 is handed out first; no slot is left held.
            m_TouchInfoBuf[idx].m_History = idx + 1; m_TouchInfoBuf[idx++].m_Count   = 0;
        }
    }

    /**
     * Returns null when no slot has rank 1, which happens only when every slot is held; the
     * pointer id is not checked for duplicates.
     */
    public CTouchInfo Alloc( int pointid )
    {
        int idx = 0;
        while( idx < m_iBufCount )
        {
            if( m_TouchInfoBuf[idx].m_History == 1 ) break;
            idx++;
        }
        if( idx >= m_iBufCount ) idx = -1;
        if( idx < 0 ) return null;

        // Shifting every free rank down by one turns the chosen slot's 1 into 0 (held) and the
        // rank-2 slot into the next rank-1 slot. With ranks 1,2,3, Alloc leaves 0,1,2.
        for( int i = 0; i < m_iBufCount; i++ )
        {
            if( m_TouchInfoBuf[i].m_History == 0 ) continue;
            m_TouchInfoBuf[i].m_History--;
        }
        m_TouchInfoBuf[idx].m_PointerId = pointid;
        m_TouchInfoBuf[idx].m_Count     = -1;

        return m_TouchInfoBuf[idx];
    }

    /**
     * Returns false if no held slot has this pointer id; otherwise the first such slot becomes
     * free again.
     */
    public boolean Free( int pointid )
    {
        int idx = 0;
        while( idx < m_iBufCount )
        {
            if( ( m_TouchInfoBuf[idx].m_History  ==  0 )
                    &&( m_TouchInfoBuf[idx].m_PointerId ==  pointid ) ) break;
            idx++;
        }
        if( idx >= m_iBufCount ) idx = -1;
        if( idx < 0 ) return false;

        int hst = 0;
        for( int i = 0; i < m_iBufCount; i++ )
        {
            if( m_TouchInfoBuf[i].m_History == 0 ) continue;
            if( hst < m_TouchInfoBuf[i].m_History )
                hst = m_TouchInfoBuf[i].m_History;
        }
        // The released slot ranks after every free slot, or gets 1 if none is free. With ranks
        // 2,0,1, freeing slot 1 finds maximum 2 and sets it to 3, giving 2,3,1.
        m_TouchInfoBuf[idx].m_History = ++hst;

        return true;
    }

    /**
     * Finds the first held slot with this pointer id whose count has reached 0, so a touch
     * allocated since the last Update returns null.
     */
    public CTouchInfo Get( int pointid )
    {
        int idx = 0;
        while( idx < m_iBufCount )
        {
            if( ( m_TouchInfoBuf[idx].m_History  ==  0 )
                    &&( m_TouchInfoBuf[idx].m_Count >= 0 )
                    &&( m_TouchInfoBuf[idx].m_PointerId ==  pointid ) ) return m_TouchInfoBuf[idx];
            idx++;
        }
        return null;
    }

    /**
     * idx counts only held, visible slots in array order, so Scan(0), Scan(1) and so on walk the
     * active touches until null comes back.
     */
    public CTouchInfo Scan( int idx )
    {
        int num = 0;
        while( num < m_iBufCount )
        {
            if( ( m_TouchInfoBuf[num].m_History == 0 )&&( m_TouchInfoBuf[num].m_Count >= 0 ) )
            {
                if( idx == 0 ) return m_TouchInfoBuf[num];
                idx--;
            }
            num++;
        }
        return null;
    }

    /**
     * Ages each held slot by one tick; the 3600 cap keeps the count from growing further.
     */
    public void Update()
    {
        for( int idx = 0; idx < m_iBufCount; idx++ )
        {
            if( ( m_TouchInfoBuf[idx].m_History == 0 )&&( m_TouchInfoBuf[idx].m_Count < 3600 ) )
                m_TouchInfoBuf[idx].m_Count++;
        }
    }

    //  画面タッチの状態を解析、反映させる。
    public boolean AnalyzeTouchEvent( MotionEvent event, int bmpx, int bmpy )
    {
        int  pidx  = event.getActionIndex();
        int  pid   = event.getPointerId( pidx );
        int  pnum  = event.getPointerCount();
        int  pcode = ( event.getAction() & MotionEvent.ACTION_MASK );
        int  idx;
        CTouchInfo  pTouch;

        switch( pcode )
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pTouch = Alloc( pid );
                if( pTouch != null )
                {
                    // Stores the pointer's pixel position divided by bmpx and bmpy; when the pool
                    // is full, the new pointer is dropped.
                    pTouch.SetPos( event.getX(pidx)/bmpx, event.getY(pidx)/bmpy );
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // The result is ignored, so an up event for a pointer that never got a slot does
                // nothing.
                Free( pid );
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel frees every slot at once and also clears their counts.
                Reset();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every pointer, so each one is looked up by id and only
                // those with a visible slot are moved.
                for( idx = 0; idx < pnum; idx++ )
                {
                    pTouch = Get( event.getPointerId( idx ) );
                    if( pTouch != null ) pTouch.SetPos( event.getX(idx)/bmpx, event.getY(idx)/bmpy );
                }
                break;
            default:
                // Returning false tells the caller that this action code was not handled.
                return false;
        }
        return true;
    }

    private CTouchInfo[] m_TouchInfoBuf = null;
    private int          m_iBufCount;
}
