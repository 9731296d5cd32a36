/*
 * Records one step's progress: its index, step count, shown and interacted flags, action type and
 * state. equals, hashCode and toString cover all six fields, and hashCode and toString add a
 * constant pending value of false.
 */
package app.flow;

import app.compose.tracking.IntHashCombiner;
import app.element.HashCombiner;

/**
 * Step progress; type cannot change, but the state and the shown and interacted flags can.
 */
public final class PlayerStepInfo {
   public final int stepIndex;
   public final int numOfSteps;
   public boolean wasShown;
   public boolean wasInteracted;
   public final ActionType type;
   public StepState state;

   public PlayerStepInfo(int stepIndex, int numOfSteps, boolean wasShown, boolean wasInteracted, ActionType type, StepState state) {
      this.stepIndex = stepIndex;
      this.numOfSteps = numOfSteps;
      this.wasShown = wasShown;
      this.wasInteracted = wasInteracted;
      this.type = type;
      this.state = state;
   }

   /**
    * Sets the state and keeps every other field.
    */
   public PlayerStepInfo withState(StepState newState) {
      this.state = newState;
      // The same instance comes back rather than a copy, so every holder of it sees the new state.
      return this;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PlayerStepInfo)) {
         return false;
      } else {
         PlayerStepInfo info = (PlayerStepInfo) other;
         if (this.stepIndex != info.stepIndex) {
            return false;
         } else if (this.numOfSteps != info.numOfSteps) {
            return false;
         } else if (this.wasShown != info.wasShown) {
            return false;
         } else if (this.wasInteracted != info.wasInteracted) {
            return false;
         } else if (this.type != info.type) {
            return false;
         } else {
            return this.state == info.state;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Fields are folded in declaration order with multiplier 31 through the combiners, so
      // changing a flag or the state changes the hash.
      int base = Integer.hashCode(this.stepIndex) * 31;
      int combined = HashCombiner.combineHash(HashCombiner.combineHash(IntHashCombiner.combineIntHash(this.numOfSteps, base, 31), 31, this.wasShown), 31, this.wasInteracted);
      // type and state must be non-null here; the constructor does not check them, and a null one
      // makes hashCode throw.
      int withType = (this.type.hashCode() + combined) * 31;
      int withState = (this.state.hashCode() + withType) * 31;
      // The constant false term matches the isPending=false printed by toString.
      return Boolean.hashCode(false) + withState;
   }

   @Override
   public final String toString() {
      return "WMPlayerStepInfo(stepIndex=" + this.stepIndex + ", numOfSteps=" + this.numOfSteps + ", wasShown=" + this.wasShown + ", wasInteracted=" + this.wasInteracted + ", type=" + this.type + ", state=" + this.state + ", isPending=" + false + ")";
   }
}
