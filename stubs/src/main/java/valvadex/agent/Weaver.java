// Stand-in for the valvadex agent, the host (published nowhere): the -javaagent that weaves the plug-in.
package valvadex.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Merges each {@code @Weaving} class of the plug-in jar (the agent's argument) into the class of the same name
 * when it loads: a plug-in method replaces the target method of the same name and descriptor, whose original
 * body stays as a private method that {@code OriginMethod.call()} calls.
 */
public class Weaver implements ClassFileTransformer, Opcodes {
	private static final String[] BOXES = {null, "Boolean", "Character", "Byte", "Short", "Integer", "Float", "Long", "Double"};
	private final Map<String, byte[]> plugins = new HashMap<>();

	public static void premain(String pluginJar, Instrumentation inst) throws Exception {
		Weaver weaver = new Weaver();
		JarFile jar = new JarFile(pluginJar);
		for (JarEntry entry : Collections.list(jar.entries())) {
			if (entry.getName().endsWith(".class")) {
				byte[] bytes = readAll(jar, entry);
				ClassNode cn = read(bytes);
				if (annotated(cn.invisibleAnnotations, "Weaving") || annotated(cn.visibleAnnotations, "Weaving")) {
					weaver.plugins.put(cn.name, bytes);
				}
			}
		}
		inst.appendToSystemClassLoaderSearch(jar);
		inst.addTransformer(weaver);
	}

	private static byte[] readAll(JarFile jar, JarEntry entry) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		java.io.InputStream in = jar.getInputStream(entry);
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static ClassNode read(byte[] bytes) {
		ClassNode cn = new ClassNode();
		new ClassReader(bytes).accept(cn, ClassReader.EXPAND_FRAMES);
		return cn;
	}

	private static boolean annotated(List<AnnotationNode> annotations, String name) {
		if (annotations != null) {
			for (AnnotationNode a : annotations) {
				if (a.desc.equals("Lvalvadex/agent/api/weaving/" + name + ";")) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		byte[] plugin = plugins.get(name);
		if (plugin == null) {
			return null;
		}
		try {
			ClassNode target = read(bytes);
			weave(target, read(plugin));
			ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			target.accept(cw);
			return cw.toByteArray();
		} catch (Throwable t) {
			System.err.println("[valvadex] cannot weave " + name + ": " + t);
			return null;
		}
	}

	private static void weave(ClassNode target, ClassNode plugin) {
		for (FieldNode f : plugin.fields) {
			if (target.fields.stream().noneMatch(tf -> tf.name.equals(f.name))) {
				target.fields.add(f);
			}
		}
		int inits = 0;
		for (MethodNode m : plugin.methods) {
			if (annotated(m.invisibleAnnotations, "SkipMethod") || m.name.equals("<clinit>")) {
				continue;
			}
			renameLambdas(m, plugin.name);
			if (m.name.equals("<init>")) {
				weaveConstructor(target, m, plugin.superName, "weave$init" + inits++);
				continue;
			}
			MethodNode origin = find(target, m.name, m.desc);
			if (m.name.startsWith("lambda$")) {
				m.name = "weave$" + m.name;
			} else if (origin != null && (origin.access & ACC_ABSTRACT) == 0) {
				m.access = origin.access;
				m.signature = origin.signature;
				m.exceptions = origin.exceptions;
				origin.name = origin.name + "$origin";
				origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
				for (AbstractInsnNode insn : m.instructions.toArray()) {
					if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals("valvadex/agent/api/weaving/OriginMethod")) {
						m.instructions.insert(insn, callOrigin(target, origin));
						m.instructions.remove(insn);
					}
				}
			} else if (origin != null) {
				continue;
			}
			target.methods.add(m);
		}
	}

	/** Plug-in lambda bodies are added as weave$lambda$...: point their calls and handles there. */
	private static void renameLambdas(MethodNode m, String owner) {
		for (AbstractInsnNode insn : m.instructions.toArray()) {
			if (insn instanceof InvokeDynamicInsnNode) {
				Object[] args = ((InvokeDynamicInsnNode) insn).bsmArgs;
				for (int i = 0; i < args.length; i++) {
					if (args[i] instanceof Handle) {
						Handle h = (Handle) args[i];
						if (h.getOwner().equals(owner) && h.getName().startsWith("lambda$")) {
							args[i] = new Handle(h.getTag(), owner, "weave$" + h.getName(), h.getDesc(), h.isInterface());
						}
					}
				}
			} else if (insn instanceof MethodInsnNode) {
				MethodInsnNode call = (MethodInsnNode) insn;
				if (call.owner.equals(owner) && call.name.startsWith("lambda$")) {
					call.name = "weave$" + call.name;
				}
			}
		}
	}

	private static MethodNode find(ClassNode cn, String name, String desc) {
		for (MethodNode m : cn.methods) {
			if (m.name.equals(name) && m.desc.equals(desc)) {
				return m;
			}
		}
		return null;
	}

	/** Loads this and the current arguments, calls the original, and leaves its result boxed (null for void). */
	private static InsnList callOrigin(ClassNode target, MethodNode origin) {
		InsnList l = new InsnList();
		boolean isStatic = (origin.access & ACC_STATIC) != 0;
		l.add(loadArguments(origin.desc, isStatic));
		l.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, target.name, origin.name, origin.desc, (target.access & ACC_INTERFACE) != 0));
		Type r = Type.getReturnType(origin.desc);
		if (r.getSort() == Type.VOID) {
			l.add(new InsnNode(ACONST_NULL));
		} else if (r.getSort() < Type.ARRAY) {
			String box = "java/lang/" + BOXES[r.getSort()];
			l.add(new MethodInsnNode(INVOKESTATIC, box, "valueOf", "(" + r.getDescriptor() + ")L" + box + ";", false));
		}
		return l;
	}

	private static InsnList loadArguments(String desc, boolean isStatic) {
		InsnList l = new InsnList();
		int slot = 0;
		if (!isStatic) {
			l.add(new VarInsnNode(ALOAD, slot++));
		}
		for (Type a : Type.getArgumentTypes(desc)) {
			l.add(new VarInsnNode(a.getOpcode(ILOAD), slot));
			slot += a.getSize();
		}
		return l;
	}

	/**
	 * The plug-in constructor's code after its super() call becomes a private method, called at the end of each
	 * target constructor of the same descriptor that calls super(...) rather than this(...).
	 */
	private static void weaveConstructor(ClassNode target, MethodNode m, String pluginSuper, String name) {
		AbstractInsnNode insn = m.instructions.getFirst();
		while (!(insn instanceof MethodInsnNode && ((MethodInsnNode) insn).name.equals("<init>") && ((MethodInsnNode) insn).owner.equals(pluginSuper))) {
			insn = insn.getNext();
		}
		MethodNode init = new MethodNode(ACC_PRIVATE, name, m.desc, null, null);
		boolean empty = true;
		for (AbstractInsnNode next = insn.getNext(); next != null; next = insn.getNext()) {
			m.instructions.remove(next);
			init.instructions.add(next);
			empty &= next.getOpcode() == -1 || next.getOpcode() == RETURN;
		}
		init.tryCatchBlocks = m.tryCatchBlocks;
		if (empty) {
			return;
		}
		boolean used = false;
		for (MethodNode ctor : target.methods) {
			if (ctor.name.equals("<init>") && ctor.desc.equals(m.desc) && !delegates(ctor, target.name)) {
				for (AbstractInsnNode i : ctor.instructions.toArray()) {
					if (i.getOpcode() == RETURN) {
						InsnList call = loadArguments(m.desc, false);
						call.add(new MethodInsnNode(INVOKESPECIAL, target.name, name, m.desc, false));
						ctor.instructions.insertBefore(i, call);
						used = true;
					}
				}
			}
		}
		if (used) {
			target.methods.add(init);
		}
	}

	private static boolean delegates(MethodNode ctor, String owner) {
		for (AbstractInsnNode i : ctor.instructions) {
			if (i.getOpcode() == INVOKESPECIAL && ((MethodInsnNode) i).owner.equals(owner) && ((MethodInsnNode) i).name.equals("<init>")) {
				return true;
			}
		}
		return false;
	}
}
