/*
 * Interprets compiled script functions as a register-and-stack bytecode machine, with cooperative
 * runners that are scheduled by priority. loadScript and importFunctions turn cached
 * ResourceTables into named Functions. startScript sets the runner's entry point, and tickAll then
 * runs each started, unsuspended runner for one slice in activeScripts order until it pauses or
 * ends. A call to a name that has no script function goes to callBuiltin, and from there to the
 * Scene host. Spawned child runners share their parent's functions, locals and owners.
 * callFunction instead borrows a pooled runner and runs a function to completion, nesting through
 * poolDepth.
 */
package engine;

import common.ObjectDeque;
import common.ObjectHashMap;
import common.ObjectList;
import engine.detail.MemberIndex;
import engine.detail.ResourceCache;
import engine.detail.ResourceTable;
import engine.detail.Variant;
import extend.Logger;

/**
 * Each runner owns a call-frame stack, a register file and an operand stack of preallocated
 * Variants. Instructions overwrite these Variants in place rather than allocating new ones.
 */
public final class ScriptRunner {
   /**
    * Receives every built-in call that callBuiltin does not recognise, through dispatchFunction.
    */
   private Scene host;
   private String name;
   /**
    * Script-wide variables, reached through slot -1 in resolveValue, storeValue and applyToValue;
    * children made from this runner share the same map.
    */
   private ObjectHashMap locals;
   /**
    * Reached through negative slots other than -1, and through getGlobal; a global named after a
    * script may hold the name of a script to import after it.
    */
   public static ObjectHashMap globals = new ObjectHashMap(128);
   /**
    * Runners spawned with this one as owner; suspend, resume and destroy recurse over this list.
    */
   private ObjectList children;
   /**
    * Shared by a root runner and its descendants; the last entry is the runner that holds the lock
    * in hasLock.
    */
   private ObjectList owners;
   /**
    * MemberIndex entries; an entry's position is the type number used by setTypeOf and lookupPath.
    */
   private static ObjectList typeTable = new ObjectList();
   private ObjectList trace = new ObjectList();
   /**
    * Kept in ascending defaultPriority order by insertByPriority, so tickAll runs lower values
    * first.
    */
   private static ObjectList activeScripts = new ObjectList();
   /**
    * Runners spawned during a slice; they are merged into activeScripts at the start of the next
    * tickAll.
    */
   private static ObjectList pendingScripts = new ObjectList();
   /**
    * callFunction pre-increments poolDepth from 0, so only slots 1 to 6 are used by calls.
    */
   private static ScriptRunner[] instancePool = new ScriptRunner[7];
   private static Variant[][] argPools = new Variant[7][];
   private static Variant[] resultPool = new Variant[9];
   /**
    * Argument slots for built-in calls from non-pooled runners; nine slots cap a built-in at nine
    * arguments.
    */
   private static Variant[] sharedArgs;
   private static int poolDepth;
   /**
    * Marker pushed onto pending at each call level; a return pops pending down to it and destroys
    * the runners queued above.
    */
   private static ScriptRunner sentinel;
   private static Variant scratch;
   private static ResourceCache sharedCache;
   /**
    * One-shot priority for the next spawned child; spawn resets it to 0 after using it.
    */
   private static int pendingPriority;
   /**
    * initFrames, initValues and initTemps are one-shot sizes for the next child; the child
    * constructor uses them only when all three are at least 1, then zeroes them.
    */
   private static int initFrames;
   private static int initValues;
   private static int initTemps;
   /**
    * Shared scratch buffer; spawn and getStats both leave it empty.
    */
   private static StringBuffer buffer;
   /**
    * Free-memory drop measured across the last tickAll; it can be negative if the collector ran.
    */
   private static int memoryDelta;
   private static int instructionCount;
   private ScriptRunner parent;
   /**
    * Set by startScript; tickAll executes only started runners.
    */
   private boolean started;
   private boolean alive;
   private boolean pooled;
   private boolean suspended;
   /**
    * execute stops while this is above zero, and each tickAll or resumeThread slice takes one
    * level off. E.g. 3 is consumed as 2, 1, 0 over the next ticks, and code resumes on the third
    * tick after.
    */
   private int pauseDepth;
   /**
    * Runners queued for destruction when the current call level returns, with levels separated by
    * sentinel.
    */
   private ObjectList pending;
   private static ScriptRunner current;
   private int defaultPriority;
   /**
    * Children deferred by spawn until an enclosing spawn drains them.
    */
   private static ObjectDeque overflow;
   /**
    * Priority of the runner tickAll is running; spawn compares new children against it.
    */
   private static int priorityThreshold;
   private ObjectHashMap functions;
   /**
    * Bytes charged to MemoryBudget in initialize and freed by destroy.
    */
   private int allocSize;
   /**
    * Reused holder for built-in results; callers copy it onto the stack straight away.
    */
   private Variant result;
   private CallFrame[] frames;
   private int frameDepth;
   private Function currentFunction;
   private Variant[] registers;
   /**
    * Offset of the current function's register window inside registers; calls shift it and returns
    * restore it.
    */
   private int registerBase;
   private Variant[] stack;
   private int stackTop;
   private String[] stringConsts;
   private int[] intConsts;
   /**
    * Each 16-bit entry is one instruction, decoded in execute.
    */
   private short[] code;
   private int pc;

   /**
    * With nested false the runner is scheduled at priority 50. With nested true it is not
    * scheduled, so loadScript does not start Main_0 for it.
    */
   public static ScriptRunner create(Scene host, int initFrames, int initValues, int initTemps, boolean nested) {
      ScriptRunner script = new ScriptRunner(host, initFrames, initValues, initTemps);
      if (!nested) {
         activeScripts.add(script);
         script.defaultPriority = 50;
      }

      return script;
   }

   public static void clearCache() {
      sharedCache.clear();
   }

   private ScriptRunner(Scene host, int initFrames, int initValues, int initTemps) {
      this.result = new Variant();
      this.pending = new ObjectList();
      this.functions = new ObjectHashMap(256);
      this.locals = new ObjectHashMap(128);
      this.children = new ObjectList();
      this.owners = new ObjectList();
      this.initialize(host, initFrames, initValues, initTemps);
   }

   /**
    * Shares the parent's functions, locals and owners, so imports and variables are seen by both
    * runners.
    */
   private ScriptRunner(ScriptRunner parent) {
      this.result = new Variant();
      this.pending = new ObjectList();
      this.functions = parent.functions;
      this.locals = parent.locals;
      this.children = new ObjectList();
      this.owners = parent.owners;
      // Uses the one-shot sizes from the size built-ins only if all three were set, then zeroes
      // them so the next child falls back to 16, 32 and 64.
      if (initFrames >= 1 && initValues >= 1 && initTemps >= 1) {
         this.initialize(parent.host, initFrames, initValues, initTemps);
         initFrames = 0;
         initValues = 0;
         initTemps = 0;
      } else {
         this.initialize(parent.host, 16, 32, 64);
      }

      this.parent = parent;
      this.name = parent.name;
   }

   /**
    * Each array gets at least its minimum size, so even the sentinel made with zeros gets 16
    * frames, 64 registers and 32 stack slots, and is charged to the budget.
    */
   private void initialize(Scene host, int initFrames, int initValues, int initTemps) {
      this.host = host;
      this.alive = true;
      this.frames = new CallFrame[Math.max(initFrames, 16)];

      int index;
      for(index = 0; index < this.frames.length; ++index) {
         this.frames[index] = new CallFrame();
      }

      this.registers = new Variant[Math.max(initTemps, 64)];

      for(index = 0; index < this.registers.length; ++index) {
         this.registers[index] = new Variant();
      }

      this.stack = new Variant[Math.max(initValues, 32)];

      for(index = 0; index < this.stack.length; ++index) {
         this.stack[index] = new Variant();
      }

      // E.g. 64 registers give (64 + 32) * 24 + 1024 = 3328 bytes.
      this.allocSize = (this.registers.length + 32) * 24 + 1024;
      MemoryBudget.allocate(this.allocSize);
   }

   /**
    * Resets the runner to the top level of the named function, with empty frame and operand stacks
    * and pc at 0.
    */
   private void loadFunction(String name) {
      Function function = (Function)this.functions.get(name);
      if (function == null) {
         throw new EngineException(2, "Invalid function " + name);
      } else {
         this.currentFunction = function;
         this.registerBase = 0;
         this.stringConsts = this.currentFunction.strings;
         this.intConsts = this.currentFunction.ints;
         this.code = this.currentFunction.codes;
         this.frameDepth = 0;
         this.stackTop = 0;
         this.pc = 0;
      }
   }

   /**
    * Clearing functions and locals also clears them for every child sharing these maps. Functions
    * loaded here are marked exported, so a later importFunctions without overwrite keeps them.
    */
   public void loadScript(String name) {
      this.functions.clear();
      this.locals.clear();
      ResourceTable script = (ResourceTable)sharedCache.find(name);
      if (script == null) {
         script = ResourceTable.load(name);
         sharedCache.add(script);
      }

      for(int index = 0; index < script.strings.length; ++index) {
         String functionName = script.strings[index];
         Function function = new Function(name, functionName, script.stringTables[index], script.intTables[index], script.shortTables[index], true);
         this.functions.put(functionName, function);
      }

      this.owners.clear();
      // A global named after the script may name another script, whose functions are imported with
      // overwrite.
      Variant autorun = getGlobal(name);
      if (autorun != null && autorun.getString() != null) {
         this.importFunctions(autorun.getString(), true);
      }

      this.name = name;
      // Main_0 is started only for runners already scheduled, which leaves runners created nested
      // idle.
      if (pendingScripts.indexOf(this) >= 0 || activeScripts.indexOf(this) >= 0) {
         this.startScript("Main_0", null);
      }

   }

   /**
    * Runs the function synchronously on a pooled runner that borrows this runner's host, functions
    * and locals. Any wait in the function is only passed over. The returned Variant belongs to the
    * pool and is overwritten by the next call at the same depth.
    */
   public Variant callFunction(String function, Variant[] args) {
      ScriptRunner script = instancePool[++poolDepth];
      script.host = this.host;
      script.functions = this.functions;
      script.locals = this.locals;
      try {
         script.loadFunction(function);
         script.pushArgs(getArity(function), args);

         // A wait or yield in the function is passed over: each slice consumes one pause level,
         // as tickAll does.
         while(!script.execute()) {
            if (script.pauseDepth > 0) {
               --script.pauseDepth;
            }
         }
      } catch (RuntimeException e) {
         // A failed call gives its pool slot back.
         --poolDepth;
         throw e;
      }

      // The function's value is whatever is left on top of the operand stack; an empty stack
      // yields null.
      if (script.stackTop > 0) {
         resultPool[poolDepth].assign(script.stack[script.stackTop - 1]);
      } else {
         resultPool[poolDepth].setNull();
      }

      // Dropping the borrowed references lets the pooled runner be reused by the next call at this
      // depth.
      script.host = null;
      script.functions = null;
      script.locals = null;
      return resultPool[poolDepth--];
   }

   /**
    * A nonzero pc means the runner is already running its entry, so a second start is ignored.
    */
   private void startScript(String name, Variant[] args) {
      if (this.pc != 0) {
         return;
      }

      this.loadFunction(name);
      this.pushArgs(getArity(name), args);
      this.trace.append("Script " + this.name);
      this.trace.append(name);
      // The base marker, so that runners queued at the top level stay queued until the runner
      // ends.
      this.pending.append(sentinel);
      this.started = true;
   }

   /**
    * Raising pauseDepth stops execute at the next instruction. resume clears only the flag, and
    * tickAll does not lower pauseDepth for a suspended runner, so that extra level is consumed on
    * the first tick after resume.
    */
   public void suspend() {
      for(int index = 0; index < this.children.size(); ++index) {
         ((ScriptRunner)this.children.get(index)).suspend();
      }

      this.suspended = true;
      ++this.pauseDepth;
   }

   public void resume() {
      for(int i = 0; i < this.children.size(); ++i) {
         ((ScriptRunner)this.children.get(i)).resume();
      }

      this.suspended = false;
   }

   /**
    * Returns the runner's budget, releases any lock it holds and raises pauseDepth, so that an
    * execute loop in progress stops.
    */
   public void destroy() {
      // A runner that already ended has given its budget back.
      if (!this.alive) {
         return;
      }

      // Each child's destroy removes it from this list, so taking index 0 each time ends when the
      // list is empty.
      while(this.children.size() > 0) {
         ((ScriptRunner)this.children.get(0)).destroy();
      }

      if (this.parent != null) {
         this.parent.pending.remove(this);
         this.parent.children.remove(this);
      }

      this.owners.remove(this);
      this.alive = false;
      ++this.pauseDepth;
      MemoryBudget.free(this.allocSize);
   }

   public boolean isSuspended() {
      return this.suspended;
   }

   public boolean isAlive() {
      return this.alive;
   }

   /**
    * Copies into preallocated stack slots; args must hold at least count entries.
    */
   private void pushArgs(int count, Variant[] args) {
      for(int index = 0; index < count; ++index) {
         this.stack[this.stackTop++].assign(args[index]);
      }

   }

   /**
    * The arity is the last character read as a digit, so names end in 0 to 9; e.g. "Main_0" gives
    * 0 and "Foo_2" gives 2.
    */
   private int getArity(String name) {
      return name.charAt(name.length() - 1) - '0';
   }

   /**
    * Runs instructions until the runner pauses or pc passes the end of the current code. It
    * returns true only at the end of the top-level function, and false means it paused and will
    * resume at pc.
    */
   private boolean execute() {
      while(this.pauseDepth == 0 && this.pc < this.code.length) {
         ++instructionCount;
         // low 5 bits hold the opcode, the rest an operand biased by 1024
         int instr = this.code[this.pc++] & 0xFFFF;
         int opcode = instr & 31;
         // E.g. 32930 gives opcode 32930 & 31 = 2 and operand 1029 - 1024 = 5. Operands range from
         // -1024 to 1023, while jumps use instr >> 5 unbiased as an absolute target.
         int operand = (instr >> 5) - 1024;
         switch(opcode) {
         case 1:
            this.stack[this.stackTop].setBoolean(operand != 0);
            ++this.stackTop;
            break;
         case 2:
            this.stack[this.stackTop].setNumber(operand);
            ++this.stackTop;
            break;
         case 3:
            this.stack[this.stackTop].setNumber(this.intConsts[operand]);
            ++this.stackTop;
            break;
         case 4:
            this.stack[this.stackTop].setString(this.stringConsts[operand]);
            ++this.stackTop;
            break;
         case 5: {
            // Loading through deref pushes the value a reference points at, not the reference
            // itself.
            Variant load = this.registers[this.registerBase + operand].deref();
            this.stack[this.stackTop].assign(load);
            ++this.stackTop;
            break;
         }
         case 6: {
            // Pops the key count and keys that resolveValue consumes, then pushes a copy of the
            // value found.
            Variant load = this.resolveValue(operand);
            this.stack[this.stackTop].assign(load);
            ++this.stackTop;
            break;
         }
         case 7: {
            --this.stackTop;
            Variant target = this.registers[this.registerBase + operand];
            // store through a reference unless a reference is being stored
            if (target.getType() == 6 && this.stack[this.stackTop].getType() != 6) {
               target = target.deref();
            }

            target.assign(this.stack[this.stackTop]);
            break;
         }
         case 8:
            this.storeValue(operand);
            break;
         case 9:
            --this.stackTop;
            break;
         case 10:
            this.stack[this.stackTop].setNull();
            ++this.stackTop;
            break;
         // Pops a value and an operation number, and applies the operation to the register's
         // target in place.
         case 11:
            this.stackTop -= 2;
            this.registers[this.registerBase + operand].deref().applyBinary(this.stack[this.stackTop], this.stack[this.stackTop + 1].getNumber());
            break;
         case 12:
            this.applyToValue(operand);
            break;
         case 13: {
            --this.stackTop;
            // The top of the stack holds the register offset for the callee's window; the
            // arguments lie below it.
            int offset = this.stack[this.stackTop].getNumber();
            String function = this.stringConsts[operand];
            int arity = this.getArity(function);
            // For some call names the first argument carries the real function name, which then
            // replaces the called name and takes one off the arity.
            String target = this.extractCallTarget(function, arity);
            if (target != null) {
               function = target;
               --arity;
            }

            this.trace.append(function);
            Function callee = this.findFunction(function, arity);
            if (callee == null) {
               // handled as a built-in, its result is already on the stack
               this.trace.pollLast();
            } else {
               // Only script functions open a new level; the pending marker lets the matching
               // return destroy runners queued during the call.
               this.enterFunction(offset, callee, arity);
               this.pending.append(sentinel);
            }
            break;
         }
         case 14:
            // A return at depth 0 ends the runner by moving pc past the code, which makes execute
            // report completion.
            if (this.frameDepth < 1) {
               this.pc = this.code.length;
            } else {
               this.trace.pollLast();
               this.returnFromFunction();

               ScriptRunner script;
               // Destroys runners queued by the spawn-and-queue built-in during this call,
               // stopping at this level's sentinel.
               while((script = (ScriptRunner)this.pending.pollLast()) != sentinel) {
                  script.destroy();
               }
            }
            break;
         case 15:
            --this.stackTop;
            // Pops the condition, and jumps to the unbiased target only when it is false.
            if (!this.stack[this.stackTop].asCondition()) {
               this.pc = instr >> 5;
            }
            break;
         case 16:
            this.pc = instr >> 5;
            break;
         case 17:
            // On a match both values are popped and control jumps; otherwise only the top value is
            // popped, so the lower value stays for the next comparison.
            if (this.stack[this.stackTop - 1].equals(this.stack[this.stackTop - 2])) {
               this.stackTop -= 2;
               this.pc = instr >> 5;
            } else {
               --this.stackTop;
            }
            break;
         case 18:
            this.stack[this.stackTop - 1].applyUnary(operand);
            break;
         // Pops the right operand and combines it into the value below it, using the operand as
         // the operation number.
         case 19:
            --this.stackTop;
            this.stack[this.stackTop - 1].applyBinary(this.stack[this.stackTop], operand);
            break;
         case 20:
            // Pushes a reference to the register itself, so a later store through it changes the
            // register.
            this.stack[this.stackTop].setReference(this.registers[this.registerBase + operand]);
            ++this.stackTop;
            break;
         case 21: {
            Variant load = this.resolveValue(operand);
            this.stack[this.stackTop].setReference(load);
            ++this.stackTop;
            break;
         }
         case 22:
            --this.stackTop;
            // Unlike case 7, this overwrites the register even when it holds a reference.
            this.registers[this.registerBase + operand].assign(this.stack[this.stackTop]);
            break;
         case 23: {
            Variant register = this.registers[this.registerBase + operand];
            ObjectList list = register.getArrayList();
            // The list is created on first append; each element is a new Variant because stack
            // slots are reused.
            if (list == null) {
               list = new ObjectList();
               register.setArrayList(list);
            }

            list.add(new Variant(this.stack[--this.stackTop]));
            break;
         }
         case 24:
            // Cases 24 and 25 jump without popping, which keeps the tested value as the result of
            // the expression.
            if (this.stack[this.stackTop - 1].asCondition()) {
               this.pc = instr >> 5;
            }
            break;
         case 25:
            if (!this.stack[this.stackTop - 1].asCondition()) {
               this.pc = instr >> 5;
            }
            break;
         case 26: {
            // skip debug-only code unless the "Debug" global is set
            Variant dbgValue = getGlobal("Debug");
            // The block is skipped only when a Debug global exists and is not true; with no Debug
            // global it runs.
            if (dbgValue != null && !dbgValue.isTrue()) {
               this.pc += operand;
            }
            break;
         }
         default:
            throw new EngineException(2, "Invalid command " + opcode);
         }
      }

      if (this.pc >= this.code.length) {
         return true;
      }

      return false;
   }

   /**
    * Stack layout, from top down: the key count, then that many keys. E.g. slot -2 with count 3
    * and keys "cfg", "a", "b" reads global cfg, then walks a and b.
    */
   private Variant resolveValue(int slot) {
      int count = this.stack[this.stackTop - 1].getNumber();
      this.stackTop -= count + 1;
      int start = this.stackTop;
      Variant base;
      if (slot < 0) {
         // -1 selects the script locals, other negative slots the globals
         base = getOrCreateValue(slot == -1 ? this.locals : globals, this.stack[start].getString()).deref();
         if (count == 1) {
            return base;
         }

         ++start;
         --count;
      } else {
         base = this.registers[this.registerBase + slot].deref();
      }

      return this.lookupPath(base, start, count);
   }

   /**
    * Stack layout, from top down: the value, the key count, then the keys; all count + 2 entries
    * are popped.
    */
   private void storeValue(int slot) {
      Variant value = this.stack[this.stackTop - 1];
      int count = this.stack[this.stackTop - 2].getNumber();
      this.stackTop -= count + 2;
      int start = this.stackTop;
      Variant base;
      if (slot < 0) {
         base = getOrCreateValue(slot == -1 ? this.locals : globals, this.stack[start].getString()).deref();
         if (count == 1) {
            base.assign(value);
            return;
         }

         ++start;
         --count;
      } else {
         base = this.registers[this.registerBase + slot].deref();
      }

      this.lookupPath(base, start, count).assign(value);
   }

   /**
    * Stack layout, from top down: the operation number, the value, the key count, then the keys;
    * all count + 3 entries are popped.
    */
   private void applyToValue(int slot) {
      int operation = this.stack[this.stackTop - 1].getNumber();
      Variant value = this.stack[this.stackTop - 2];
      int count = this.stack[this.stackTop - 3].getNumber();
      this.stackTop -= count + 3;
      int start = this.stackTop;
      Variant base;
      if (slot < 0) {
         base = getOrCreateValue(slot == -1 ? this.locals : globals, this.stack[start].getString()).deref();
         if (count == 1) {
            base.applyBinary(value, operation);
            return;
         }

         ++start;
         --count;
      } else {
         base = this.registers[this.registerBase + slot].deref();
      }

      this.lookupPath(base, start, count).applyBinary(value, operation);
   }

   // walks the member keys on the stack, creating missing members on the way
   private Variant lookupPath(Variant base, int start, int count) {
      for(int index = 0; index < count; ++index) {
         Variant member = this.stack[start + index];
         Variant ref = base.lookup(member, typeTable);
         if (ref == null) {
            // Type 3 keys are mapped to member positions through the MemberIndex whose index is
            // the base's number; other keys are used directly.
            if (member.getType() == 3) {
               this.result.setNumber(((MemberIndex)typeTable.get(base.getNumber())).indexOf(member.getString()));
               base.setIndexed(this.result, null);
            } else {
               base.setIndexed(member, null);
            }

            // Looked up again after setIndexed creates the missing member, so the walk continues
            // into the new slot.
            ref = base.lookup(member, typeTable);
         }

         base = ref;
      }

      return base.deref();
   }

   /**
    * The saved top excludes the arguments, so a return drops them. The callee's registers start
    * callerOffset slots after the caller's.
    */
   private void enterFunction(int callerOffset, Function function, int arity) {
      try {
         CallFrame frame = this.frames[this.frameDepth];
         frame.save(this.currentFunction, this.pc, this.registerBase, this.stackTop - arity);
         ++this.frameDepth;
      } catch (IndexOutOfBoundsException e) {
         // Raised once frameDepth reaches frames.length.
         throw new EngineException(3, "Function stack overflow");
      }

      this.currentFunction = function;
      this.registerBase += callerOffset;
      this.stringConsts = this.currentFunction.strings;
      this.intConsts = this.currentFunction.ints;
      this.code = this.currentFunction.codes;
      this.pc = 0;
   }

   /**
    * The caller's stack is restored with one slot for the return value. E.g. a saved top of 4 and
    * a callee stackTop of 9 copy slot 8 into slot 4 and leave stackTop at 5.
    */
   private void returnFromFunction() {
      --this.frameDepth;
      CallFrame caller = this.frames[this.frameDepth];
      this.currentFunction = caller.function;
      this.registerBase = caller.base;
      this.pc = caller.pc;
      int top = caller.top + 1;
      if (this.stackTop != top) {
         this.stack[top - 1].assign(this.stack[this.stackTop - 1]);
      }

      this.stackTop = top;
      this.stringConsts = this.currentFunction.strings;
      this.intConsts = this.currentFunction.ints;
      this.code = this.currentFunction.codes;
   }

   /**
    * For the listed names, the first argument must name a function taking one argument fewer. E.g.
    * arity 3 over "Foo_2", a, b calls Foo_2 with a and b.
    */
   private String extractCallTarget(String func, int arity) {
      switch(func.hashCode()) {
      case -1442983381:
      case -1442983380:
      case -1442983379:
      case -1442983378:
      case -1442983377:
      case -1442983376:
      case -1442983375:
      case -1442983374:
      case -1442983373:
         String actual = this.stack[this.stackTop - arity].getString();
         if (this.getArity(actual) != arity - 1) {
            throw new RuntimeException("Don't call function " + actual);
         } else {
            // Shifts the remaining arguments down one slot over the name, then drops the top slot.
            for(int index = arity; index > 0; --index) {
               this.stack[this.stackTop - index].assign(this.stack[this.stackTop - index + 1]);
            }

            --this.stackTop;
            return actual;
         }
      default:
         return null;
      }
   }

   /**
    * A script function is returned without touching the stack. Otherwise the built-in runs at
    * once: its arguments are popped into an argument array, its result is pushed, and null is
    * returned.
    */
   private Function findFunction(String function, int arity) {
      Function target = (Function)this.functions.get(function);
      if (target != null) {
         return target;
      } else {
         // Pooled runners use the array for their own depth, so a built-in reached inside a nested
         // callFunction does not overwrite an outer call's arguments.
         Variant[] args = this.pooled ? argPools[poolDepth] : sharedArgs;
         this.stackTop -= arity;
         int index = 0;

         while(index < arity) {
            args[index].assign(this.stack[this.stackTop + index]);
            ++index;
         }

         Variant result = callBuiltin(function, args);
         this.stack[this.stackTop].assign(result);
         ++this.stackTop;
         return null;
      }
   }

   /**
    * Adds functions that are missing, and replaces existing ones only when they are not exported
    * or overwrite is set. A replacement keeps the old owner name and exported flag, while new
    * entries are not exported.
    */
   public void importFunctions(String name, boolean overwrite) {
      ResourceTable script = (ResourceTable)sharedCache.find(name);
      if (script == null) {
         script = ResourceTable.load(name);
         sharedCache.add(script);
      }

      for(int index = 0; index < script.strings.length; ++index) {
         Function function = (Function)this.functions.get(script.strings[index]);
         if (function == null || !function.exported || overwrite) {
            String owner = function == null ? name : function.script;
            boolean exported = function == null ? false : function.exported;
            String functionName = script.strings[index];
            Function replacement = new Function(owner, functionName, script.stringTables[index], script.intTables[index], script.shortTables[index], exported);
            this.functions.put(functionName, replacement);
         }
      }

   }

   /**
    * Only scripts in the cache are handled. Names are collected first and removed afterwards, so
    * the map is not changed while it is being iterated.
    */
   public void unloadScript(String name) {
      if (sharedCache.find(name) == null) {
         return;
      }

      ObjectHashMap.EntryIterator entries = this.functions.values();
      ObjectList remove = new ObjectList();

      while(entries.hasNext()) {
         Function function = (Function)entries.nextEntry();
         if (function.script != null && function.script.equals(name)) {
            remove.add(function.name);
         }
      }

      for(int index = 0; index < remove.size(); ++index) {
         this.functions.remove(remove.get(index));
      }

   }

   /**
    * Selects a built-in by the hashCode of the full name; names that match no case go to the host.
    * A null return means the built-in gives no value.
    */
   private Variant callBuiltin(String name, Variant[] args) {
      switch(name.hashCode()) {
      case -2060038241:
         this.owners.remove(this);
         return null;
      case -1323136907:
         this.result.setNumber(this.defaultPriority);
         return this.result;
      case -1161610552:
      case -1161610551:
      case -1161610550:
      case -1161610549:
      case -1161610548:
      case -1161610547:
      case -1161610546:
      case -1161610545:
      case -1161610544:
         // Of the three spawn groups, this one returns the child, the next also queues it in
         // pending, and the third attaches it to the root.
         this.result.setObject(this.spawn(this, name, args, false));
         return this.result;
      case -979743746:
         this.result.setBoolean(this.hasLock());
         return this.result;
      case -791767488:
      case -791767487:
      case -791767486:
      case -791767485:
      case -791767484:
      case -791767483:
      case -791767482:
      case -791767481:
      case -791767480: {
         ScriptRunner child = this.spawn(this, name, args, false);
         // Queued here, the child is destroyed when the calling function returns.
         this.pending.append(child);
         this.result.setObject(child);
         return this.result;
      }
      case -611829181:
         this.result.setString(args[0].typeName());
         return this.result;
      case -526561474:
         if (args[0].getType() != 3) {
            // Values of type 3 are returned through their string, and all others through their
            // number.
            this.result.setString(String.valueOf(args[0].getNumber()));
         } else {
            this.result.setString(args[0].getString());
         }

         return this.result;
      case -448178345:
         this.result.assign(args[0].deref().removeIndexed(args[1]));
         return this.result;
      case -342935076:
         this.result.setString(this.name);
         return this.result;
      case -240364744:
         if (this.owners.indexOf(this) < 0) {
            this.owners.append(this);
         }

         return null;
      case -232486942:
         this.result.setString(this.getStats());
         return this.result;
      case -28462027:
      case -28462026:
      case -28462025:
      case -28462024:
      case -28462023:
      case -28462022:
      case -28462021:
      case -28462020:
      case -28462019:
         this.result.setObject(this.spawn(this, name, args, true));
         return this.result;
      case 73596374:
         Logger.log(args[0].toString());
         return null;
      case 86957174:
         // Type 2 values are taken as numbers; anything else is parsed as text, with 0 when
         // parsing fails.
         if (args[0].getType() != 2) {
            try {
               this.result.setNumber(Integer.parseInt(args[0].getString()));
            } catch (Exception e) {
               this.result.setNumber(0);
            }
         } else {
            this.result.setNumber(args[0].getNumber());
         }

         return this.result;
      case 168237322:
         // These sizes apply only to the next child created, with the same minimums as initialize.
         initFrames = Math.max(args[0].getNumber(), 16);
         initValues = Math.max(args[1].getNumber(), 32);
         initTemps = Math.max(args[2].getNumber(), 64);
         return null;
      case 168237323:
         initFrames = Math.max(args[0].getNumber(), 16);
         initValues = Math.max(args[1].getNumber(), 32);
         initTemps = Math.max(args[2].getNumber(), 64);
         pendingPriority = args[3].getNumber();
         return null;
      // Imports without overwrite, then imports, with overwrite, the script named by the global of
      // the same name.
      case 205528677: {
         String script = args[0].getString();
         this.importFunctions(script, false);
         Variant init = getGlobal(script);
         if (init != null && init.getString() != null) {
            this.importFunctions(init.getString(), true);
         }

         return null;
      }
      case 464674174:
         if (args[0].getObject() instanceof ScriptRunner) {
            ((ScriptRunner)args[0].getObject()).destroy();
         }

         return null;
      case 557520195: {
         int position = typeTable.indexOf(args[0].getString());
         // An existing entry for the name is replaced in place, so type numbers already stored
         // stay valid.
         if (position >= 0) {
            typeTable.set(position, new MemberIndex(args[0].getString(), args[1].getString()));
         } else {
            typeTable.add(new MemberIndex(args[0].getString(), args[1].getString()));
         }

         return null;
      }
      case 606431309:
         this.result.assign(args[0].deref().insertIndexed(args[1], args[2]));
         return this.result;
      case 930210730:
         this.result.setArrayList(new ObjectList());
         return this.result;
      case 1237835885:
         this.result.assign(args[0].deref().append(args[1]));
         return this.result;
      case 1252859529:
         // One level yields until the next tick; case 1252859530 sets a chosen depth.
         this.pauseDepth = 1;
         return null;
      case 1252859530:
         this.pauseDepth = args[0].getNumber();
         return null;
      case 1264181185:
         this.result.setBoolean(this.functions.get(args[0].getString()) != null);
         return this.result;
      case 1538270043:
         this.result.setObject(this);
         return this.result;
      case 1600144837:
         setTypeOf(args[0].deref(), args[1].getString());
         return null;
      case 2001045816:
         this.result.setNumber(args[0].size());
         return this.result;
      case 2004637079:
         this.unloadScript(args[0].getString());
         return null;
      default:
         return this.host.dispatchFunction(this, name, args);
      }
   }

   /**
    * The new runner's entry is the first argument plus "_" plus the remaining count. E.g. arity 3
    * with ["Foo", x, y] starts "Foo_2" with arguments [x, y]. With underRoot set, the child hangs
    * off the root, not the caller.
    */
   private ScriptRunner spawn(ScriptRunner spawner, String builtinName, Variant[] entryArgs, boolean underRoot) {
      // A pooled runner is borrowed only for the length of callFunction, so it cannot own
      // children.
      if (this.pooled) {
         throw new RuntimeException("Don't start thread");
      } else {
         ScriptRunner owner = underRoot ? this.getRoot() : spawner;
         ScriptRunner script = new ScriptRunner(owner);
         int argc = this.getArity(builtinName) - 1;
         // Builds the entry name in the shared buffer and empties it again.
         buffer.append(entryArgs[0].getString()).append('_').append(argc);
         String entryName = buffer.toString();
         buffer.setLength(0);

         // Shifts the arguments down over the entry name, so startScript reads argc arguments from
         // index 0.
         for(int index = 0; index < argc; ++index) {
            entryArgs[index].assign(entryArgs[index + 1]);
         }

         owner.children.add(script);
         script.startScript(entryName, entryArgs);
         // A one-shot pending priority is used once and cleared; otherwise the child inherits this
         // runner's priority.
         if (pendingPriority <= 0) {
            script.defaultPriority = this.defaultPriority;
         } else {
            script.defaultPriority = pendingPriority;
            pendingPriority = 0;
         }

         // A child ranking ahead of the runner tickAll is on runs a first slice now, together with
         // any children it defers. If the spawner is itself still pending, the child runs now only
         // when it outranks the spawner; otherwise it waits in overflow. Other children join
         // activeScripts in order.
         if (script.defaultPriority < priorityThreshold) {
            if (pendingScripts.indexOf(spawner) < 0) {
               pendingScripts.add(script);
               int mark = overflow.size();
               this.resumeThread(script);

               // Drains only the entries added since mark, in order, and leaves earlier ones to an
               // enclosing spawn.
               while(overflow.size() > mark) {
                  ScriptRunner deferred = (ScriptRunner)overflow.removeAt(mark);
                  pendingScripts.add(deferred);
                  this.resumeThread(deferred);
               }
            } else if (script.defaultPriority < spawner.defaultPriority) {
               pendingScripts.add(script);
               this.resumeThread(script);
            } else {
               overflow.addLast(script);
            }
         } else {
            insertByPriority(script);
         }

         return script;
      }
   }

   /**
    * Runs one slice and consumes one pause level, as tickAll does.
    */
   private void resumeThread(ScriptRunner script) {
      script.execute();
      if (script.pauseDepth > 0) {
         --script.pauseDepth;
      }

   }

   /**
    * A pooled runner called during SceneRenderer's invoke answers for the runner that owns it.
    * Otherwise the lock is free when no owner is listed, and is held by the last owner and by its
    * descendants.
    */
   public boolean hasLock() {
      if (this.pooled && SceneRenderer.isInvoking()) {
         if (SceneRenderer.getOwner() == this) {
            throw new RuntimeException("same thread");
         } else {
            return SceneRenderer.getOwner().hasLock();
         }
      } else if (this.owners.size() == 0) {
         return true;
      } else {
         ScriptRunner owner = (ScriptRunner)this.owners.peekLast();
         if (owner == this) {
            return true;
         } else {
            for(ScriptRunner ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
               if (ancestor == owner) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * Reports the root's frames, stack and registers lengths.
    */
   public int[] getSizes() {
      ScriptRunner root = this.getRoot();
      return new int[]{root.frames.length, root.stack.length, root.registers.length};
   }

   public ScriptRunner getRoot() {
      ScriptRunner root;
      for(root = this; root.parent != null; root = root.parent) {
      }

      return root;
   }

   /**
    * Reads as active count, global count and local count, e.g. "3,10,2".
    */
   private String getStats() {
      buffer.setLength(0);
      buffer.append(activeScripts.size()).append(',');
      buffer.append(globals.size()).append(',');
      buffer.append(this.locals.size());
      // Left empty, as spawn leaves it, since spawn appends to the shared buffer.
      String stats = buffer.toString();
      buffer.setLength(0);
      return stats;
   }

   private static void putValue(ObjectHashMap map, String name, Variant value) {
      // Assigning into an existing Variant lets references already taken to it see the new value.
      Variant cur = (Variant)map.get(name);
      if (cur == null) {
         map.put(name, new Variant(value));
      } else {
         cur.assign(value);
      }

   }

   private static Variant getValue(ObjectHashMap map, String name) {
      return (Variant)map.get(name);
   }

   /**
    * Missing names are created empty, so stores and references to them work.
    */
   private static Variant getOrCreateValue(ObjectHashMap map, String name) {
      Variant cur = (Variant)map.get(name);
      if (cur == null) {
         cur = new Variant();
         map.put(name, cur);
      }

      return cur;
   }

   private static void removeValue(ObjectHashMap map, String name) {
      map.remove(name);
   }

   /**
    * Merges pending runners first. It removes dead runners, with index-- so the shifted entry is
    * not skipped, and destroys runners that finished, which leaves them to be removed on the next
    * tick. It returns true when no runner is active.
    */
   public static boolean tickAll() {
      long memSnapshot = Runtime.getRuntime().freeMemory();
      instructionCount = 0;
      int index;
      if (pendingScripts.size() > 0) {
         for(index = 0; index < pendingScripts.size(); ++index) {
            insertByPriority((ScriptRunner)pendingScripts.get(index));
         }

         pendingScripts.clear();
      }

      for(index = 0; index < activeScripts.size(); ++index) {
         ScriptRunner script = (ScriptRunner)activeScripts.get(index);
         // Set before the alive check, so spawns during this runner's slice compare against its
         // priority.
         priorityThreshold = script.defaultPriority;
         if (!script.alive) {
            activeScripts.removeAt(index--);
         } else {
            if (script.started && !script.suspended) {
               current = script;
               if (script.execute()) {
                  script.destroy();
               }

               if (script.pauseDepth > 0) {
                  --script.pauseDepth;
               }
            }

         }
      }

      memoryDelta = (int)(memSnapshot - Runtime.getRuntime().freeMemory());
      return activeScripts.size() == 0;
   }

   /**
    * Inserts after the last runner with an equal or lower priority, so equal priorities keep their
    * arrival order. E.g. 50 goes into [10, 50, 50, 90] at position 3.
    */
   private static void insertByPriority(ScriptRunner script) {
      int position = activeScripts.size();

      while(position > 0) {
         ScriptRunner other = (ScriptRunner)activeScripts.get(position - 1);
         if (script.defaultPriority >= other.defaultPriority) {
            break;
         }

         --position;
      }

      activeScripts.insert(position, script);
   }

   /**
    * Trace of the runner tickAll last ran: script name, entry name and the names of open calls.
    */
   public static ObjectList getCurrentTrace() {
      return current.trace;
   }

   public static int getActiveCount() {
      return activeScripts.size();
   }

   public static void setTypeOf(Variant target, String typeName) {
      // The array is tagged with the type's position in typeTable.
      target.setArray(typeTable.indexOf(typeName));
   }

   public static int getInstructionCount() {
      return instructionCount;
   }

   /**
    * Checks the function maps of scheduled runners only.
    */
   public static boolean isScriptInUse(String scriptName) {
      for(int index = 0; index < activeScripts.size(); ++index) {
         ScriptRunner script = (ScriptRunner)activeScripts.get(index);
         ObjectHashMap.EntryIterator entries = script.functions.values();

         while(entries.hasNext()) {
            Function function = (Function)entries.nextEntry();
            if (function.script.equals(scriptName)) {
               return true;
            }
         }
      }

      return false;
   }

   public static void setGlobal(String key, Variant value) {
      putValue(globals, key, value);
   }

   public static Variant getGlobal(String key) {
      return getValue(globals, key);
   }

   public static void removeGlobal(String key) {
      removeValue(globals, key);
   }

   @Override
   public boolean equals(Object obj) {
      // Identity equality makes indexOf and remove on runner lists match only the exact runner.
      return this == obj;
   }

   static {
      sharedCache = new ResourceCache(1048576, 2097152);
      MemoryBudget.register(sharedCache);

      for(int index = 0; index < instancePool.length; ++index) {
         // Pool runners are flagged pooled, which makes spawn throw and sends hasLock through
         // SceneRenderer.
         instancePool[index] = new ScriptRunner(null, 16, 32, 128);
         instancePool[index].pooled = true;
         Variant[] args = new Variant[9];

         for(int slot = 0; slot < args.length; ++slot) {
            args[slot] = new Variant();
         }

         argPools[index] = args;
         resultPool[index] = new Variant();
      }

      sharedArgs = new Variant[9];

      for(int index = 0; index < sharedArgs.length; ++index) {
         sharedArgs[index] = new Variant();
      }

      poolDepth = 0;
      // A real runner with minimum arrays that is never scheduled; it serves only as a marker.
      sentinel = new ScriptRunner(null, 0, 0, 0);
      scratch = new Variant();
      buffer = new StringBuffer();
      overflow = new ObjectDeque();
      priorityThreshold = 50;
   }

   /**
    * One compiled function. script is the owner name used by unloadScript and isScriptInUse, and
    * exported protects it from imports made without overwrite.
    */
   private final class Function {
      public String script;
      public String name;
      public String[] strings;
      public int[] ints;
      public short[] codes;
      public boolean exported;

      public Function(String script, String name, String[] strings, int[] ints, short[] codes, boolean exported) {
         this.script = script;
         this.name = name;
         this.strings = strings;
         this.ints = ints;
         this.codes = codes;
         this.exported = exported;
      }
   }

   /**
    * Caller state saved by enterFunction; top is the stack height below the call's arguments.
    */
   private final class CallFrame {
      public Function function;
      public int pc;
      public int base;
      public int top;

      public void save(Function function, int pc, int base, int top) {
         this.function = function;
         this.pc = pc;
         this.base = base;
         this.top = top;
      }
   }
}
