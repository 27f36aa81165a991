/*
 * Evaluates an unsigned right shift on boxed numeric values. Both operands are evaluated into the
 * shared event's key, and then the pair of operand classes picks the Java shift to perform and the
 * value class that wraps the result. Int, byte and short left operands shift as 32-bit ints and
 * long ones as 64-bit longs; long and float counts are cast to int first. Any pair of classes not
 * covered raises EvalException.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

/**
 * >>> binary operator
 */
public class UnsignedShiftOp extends BinaryOperation {

   @Override
   public void handleEvent( Element2 e ) {
      left.handleEvent( e );
      // Each operand evaluation leaves its value in e.key, so the left result must be saved before
      // the right side overwrites it.
      Object oa = e.key;
      right.handleEvent( e );
      Object ob = e.key;
      Object res;
      if( oa instanceof IntValue ) {
         // Java uses only the low 5 bits of the count for an int left operand, so a count of 33
         // shifts by 1.
         if( ob instanceof IntValue )
            res = new IntValue( ( ( IntValue )oa ).value >>> ( ( IntValue )ob ).value );
         else {
            // Long and float counts are cast to int, which truncates: 16 shifted by a float 2.9
            // shifts by 2 and gives 4, wrapped as a FloatValue.
            if( ob instanceof ByteValue )
               res = new IntValue( ( ( IntValue )oa ).value >>> ( ( ByteValue )ob ).value );
            else
               if( ob instanceof ShortValue )
                  res = new IntValue( ( ( IntValue )oa ).value >>> ( ( ShortValue )ob ).value );
               else
                  if( ob instanceof LongValue )
                     res = new LongValue( ( ( IntValue )oa ).value >>>( int )( ( LongValue )ob ).value );
                  else
                     if( ob instanceof FloatValue )
                        res = new FloatValue( ( ( IntValue )oa ).value >>>( int )( ( FloatValue )ob ).value );
                     else
                        throw new EvalException( this, oa, ob );

         }
      } else
         if( oa instanceof ByteValue ) {
            // The byte widens to int with its sign before the shift, so -1 shifted by 28 gives 15,
            // not 0.
            if( ob instanceof ByteValue )
               res = new ByteValue( ( ( ByteValue )oa ).value >>> ( ( ByteValue )ob ).value );
            else
               if( ob instanceof IntValue )
                  res = new IntValue( ( ( ByteValue )oa ).value >>> ( ( IntValue )ob ).value );
               else
                  if( ob instanceof ShortValue )
                     res = new ShortValue( ( ( ByteValue )oa ).value >>> ( ( ShortValue )ob ).value );
                  else
                     if( ob instanceof LongValue )
                        res = new LongValue( ( ( ByteValue )oa ).value >>>( int )( ( LongValue )ob ).value );
                     else
                        if( ob instanceof FloatValue )
                           res = new FloatValue( ( ( ByteValue )oa ).value >>>( int )( ( FloatValue )ob ).value );
                        else
                           throw new EvalException( this, oa, ob );
         } else
            if( oa instanceof LongValue ) {
               // A long left operand keeps 64 bits and uses only the low 6 bits of the count, so
               // shifting by 64 leaves the value unchanged.
               if( ob instanceof LongValue )
                  res = new LongValue( ( ( LongValue )oa ).value >>>( int )( ( LongValue )ob ).value );
               else
                  if( ob instanceof ByteValue )
                     res = new LongValue( ( ( LongValue )oa ).value >>> ( ( ByteValue )ob ).value );
                  else
                     if( ob instanceof ShortValue )
                        res = new LongValue( ( ( LongValue )oa ).value >>> ( ( ShortValue )ob ).value );
                     else
                        if( ob instanceof IntValue )
                           res = new LongValue( ( ( LongValue )oa ).value >>> ( ( IntValue )ob ).value );
                        else
                           if( ob instanceof FloatValue )
                              res = new FloatValue( ( ( LongValue )oa ).value >>>( int )( ( FloatValue )ob ).value );
                           else
                              throw new EvalException( this, oa, ob );
            } else
               if( oa instanceof ShortValue ) {
                  // Short operands widen to int with their sign, as bytes do, so -1 shifted by 16
                  // gives 65535 before it is wrapped.
                  if( ob instanceof ShortValue )
                     res = new ShortValue( ( ( ShortValue )oa ).value >>> ( ( ShortValue )ob ).value );
                  else
                     if( ob instanceof ByteValue )
                        res = new ShortValue( ( ( ShortValue )oa ).value >>> ( ( ByteValue )ob ).value );
                     else
                        if( ob instanceof IntValue )
                           res = new IntValue( ( ( ShortValue )oa ).value >>> ( ( IntValue )ob ).value );
                        else
                           if( ob instanceof LongValue )
                              res = new LongValue( ( ( ShortValue )oa ).value >>>( int )( ( LongValue )ob ).value );
                           else
                              if( ob instanceof FloatValue )
                                 res = new FloatValue( ( ( ShortValue )oa ).value >>>( int )( ( FloatValue )ob ).value );
                              else
                                 throw new EvalException( this, oa, ob );
               } else
                  throw new EvalException( this, oa, ob );
      // The result replaces the operands in e.key, where the caller reads it.
      e.key = res;
   }

   /**
    * convert to string
    */
   @Override
   public String toString() {
      return left + "<<<" + right;
   }

}
