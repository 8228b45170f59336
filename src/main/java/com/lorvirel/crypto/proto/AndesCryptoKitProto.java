/*
 * Defines four protobuf message classes, each an immutable message paired with a mutable builder,
 * plus the descriptor setup they all share. CipherMaterialV2 nests one ClientMaterial, one
 * ServerMaterial and one RemoteAttestation next to an iv byte string and an hmac flag. The other
 * three messages hold only byte strings, plus one int32 status in RemoteAttestation. Bytes come in
 * through each class's static PARSER, whose tag loop fills the fields, and go out through writeTo
 * and getSerializedSize, which walk the same fields in field-number order. The outer static block
 * builds the descriptors and accessor tables that every class returns for reflection.
 */
package com.lorvirel.crypto.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Generated protobuf classes for {@code AndesCryptoKit.proto}.
 */
public final class AndesCryptoKitProto {
    /**
     * The class holds only static members and nested types, so it is never instantiated.
     */
    private AndesCryptoKitProto() {
    }

    /**
     * No extensions are declared in this file, so registering into a lite registry adds nothing.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        // A full registry is also a lite one, so it goes through the lite overload, which adds
        // nothing.
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }
    /**
     * Read-only view shared by RemoteAttestation and its Builder, so callers can read all nine
     * fields from either a built message or a builder that is still being filled.
     */
    public interface RemoteAttestationOrBuilder
            extends MessageOrBuilder {

        /**
         * <code>bytes nonce = 1;</code>
         */
        ByteString getNonce();

        /**
         * <code>bytes quote = 2;</code>
         */
        ByteString getQuote();

        /**
         * <code>bytes pemPckCertificate = 3;</code>
         */
        ByteString getPemPckCertificate();

        /**
         * <code>bytes pckCrl = 4;</code>
         */
        ByteString getPckCrl();

        /**
         * <code>bytes tcbInfoJson = 5;</code>
         */
        ByteString getTcbInfoJson();

        /**
         * <code>bytes qeIdentityJson = 6;</code>
         */
        ByteString getQeIdentityJson();

        /**
         * <code>bytes mrEnclave = 7;</code>
         */
        ByteString getMrEnclave();

        /**
         * <code>bytes mrsigner = 8;</code>
         */
        ByteString getMrsigner();

        /**
         * <code>int32 status = 9;</code>
         */
        int getStatus();
    }
    /**
     * Protobuf type {@code RemoteAttestation}
     */
    public static final class RemoteAttestation extends
            GeneratedMessageV3 implements
            RemoteAttestationOrBuilder {
        /**
         * Fixed at zero, so Java serialization uses a constant id instead of one derived from the
         * class shape.
         */
        private static final long serialVersionUID = 0L;

        /**
         * Shared all-defaults message: every bytes field is EMPTY and status is 0.
         * CipherMaterialV2 returns it when its remoteAttestation field is unset, and the builder
         * merge returns early when handed this exact object.
         */
        private static final RemoteAttestation defaultInstance = new RemoteAttestation();

        /**
         * Holds no state, so one instance serves every parseFrom overload here and
         * CipherMaterialV2's nested read of field 3. Each call builds a fresh message through the
         * stream constructor.
         */
        private static final Parser<RemoteAttestation> PARSER =
                new AbstractParser<RemoteAttestation>() {
                    @Override
                    public RemoteAttestation parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        // Parsing happens inside the constructor, so a failure there carries the
                        // half-filled object out on the exception.
                        return new RemoteAttestation(input, extensionRegistry);
                    }
                };

        // Use RemoteAttestation.newBuilder() to construct.
        private RemoteAttestation(GeneratedMessageV3.Builder<?> builder) {
            // The base constructor takes the builder's unknown fields; buildPartial copies the
            // declared fields into the new object right after this returns.
            super(builder);
        }

        /**
         * Gives every field its proto3 default. This is the state defaultInstance holds, and the
         * state the stream constructor starts from before overwriting the fields it actually
         * reads.
         */
        private RemoteAttestation() {
            nonce_ = ByteString.EMPTY;
            quote_ = ByteString.EMPTY;
            pemPckCertificate_ = ByteString.EMPTY;
            pckCrl_ = ByteString.EMPTY;
            tcbInfoJson_ = ByteString.EMPTY;
            qeIdentityJson_ = ByteString.EMPTY;
            mrEnclave_ = ByteString.EMPTY;
            mrsigner_ = ByteString.EMPTY;
            status_ = 0;
        }

        public static RemoteAttestation getDefaultInstance() {
            // The same object is returned on every call, so identity checks against it are valid,
            // as in toBuilder and the builder merge.
            return defaultInstance;
        }

        @Override
        public RemoteAttestation getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            // Holds fields that were read from the wire with numbers this class does not declare.
            // writeTo writes them back out after the known fields, so they survive a parse and
            // re-serialize round trip.
            return this.unknownFields;
        }
        /**
         * Reads tags until the input runs out and stores each recognised value in its field. When
         * a field number appears twice, the later value wins, because each case simply overwrites
         * the field.
         */
        private RemoteAttestation(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Starting from the defaults means any field missing from the input stays EMPTY or 0
            // rather than null.
            this();
            // Collects unrecognised fields locally; the finally block turns them into the
            // message's immutable set.
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // A tag packs field number and wire type as number * 8 + type. So bytes field
                    // 1 (wire type 2) arrives as 10, bytes field 8 as 66, and int32 field 9 (wire
                    // type 0) as 72. readTag returns 0 at end of input.
                    int tag = input.readTag();
                    // Java selects a case by value, so the default label written before the
                    // numbered cases only catches tags that no numbered case matches.
                    switch (tag) {
                        // Tag 0 means the input is exhausted, which is the normal way the loop
                        // ends.
                        case 0:
                            done = true;
                            break;
                        default: {
                            // Unrecognised tags are copied into the unknown-field set. A false
                            // return ends the loop just as end of input would.
                            if (!parseUnknownFieldProto3(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            // readBytes reads a varint length and then that many bytes. A length
                            // of 0 gives an empty value, the same as the default.
                            nonce_ = input.readBytes();
                            break;
                        }
                        case 18: {
                            // Tag 18 is field 2 with wire type 2: 2 * 8 + 2.
                            quote_ = input.readBytes();
                            break;
                        }
                        case 26: {
                            // Tag 26 is field 3 with wire type 2: 3 * 8 + 2.
                            pemPckCertificate_ = input.readBytes();
                            break;
                        }
                        case 34: {
                            // Tag 34 is field 4 with wire type 2: 4 * 8 + 2.
                            pckCrl_ = input.readBytes();
                            break;
                        }
                        case 42: {
                            // Tag 42 is field 5 with wire type 2: 5 * 8 + 2.
                            tcbInfoJson_ = input.readBytes();
                            break;
                        }
                        case 50: {
                            // Tag 50 is field 6 with wire type 2: 6 * 8 + 2.
                            qeIdentityJson_ = input.readBytes();
                            break;
                        }
                        case 58: {
                            // Tag 58 is field 7 with wire type 2: 7 * 8 + 2.
                            mrEnclave_ = input.readBytes();
                            break;
                        }
                        case 66: {
                            // Tag 66 is field 8 with wire type 2: 8 * 8 + 2.
                            mrsigner_ = input.readBytes();
                            break;
                        }
                        case 72: {
                            // Tag 72 is field 9 with varint wire type 0. A negative status arrives
                            // in its ten-byte sign-extended varint form and is read back to the
                            // same int.
                            status_ = input.readInt32();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches the partly filled message so that callers such as Builder.mergeFrom can
                // still merge the fields read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Plain I/O errors are wrapped, so callers of this constructor only ever see
                // InvalidProtocolBufferException, still carrying the partial message.
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure alike, so even a partial message attached to an
                // exception carries the unknown fields gathered so far.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            // Assigned in the outer static block from message type index 2 of the file descriptor.
            // It is null only if read before that block has run.
            return remoteAttestationDescriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            // The shared table is bound on first reflective use to this class and Builder.
            // Reflection then looks up getters and setters by the camel-case names listed in the
            // static block.
            return remoteAttestationFieldAccessors.ensureFieldAccessorsInitialized(
                    RemoteAttestation.class, Builder.class);
        }

        /**
         * The same stateless parser returned by getParserForType; CipherMaterialV2 uses this for
         * its nested field 3.
         */
        public static Parser<RemoteAttestation> parser() {
            return PARSER;
        }

        @Override
        public Parser<RemoteAttestation> getParserForType() {
            return PARSER;
        }

        /**
         * Field numbers here must match the tag cases in the stream constructor and the numbers
         * passed in writeTo: field 1 gives tag 1 * 8 + 2 = 10.
         */
        public static final int NONCE_FIELD_NUMBER = 1;
        /**
         * Never null in a built message: the default constructor sets it to EMPTY, readBytes never
         * yields null, and the builder setter rejects null.
         */
        private ByteString nonce_;
        @Override
        public ByteString getNonce() {
            return nonce_;
        }

        public static final int QUOTE_FIELD_NUMBER = 2;
        private ByteString quote_;
        @Override
        public ByteString getQuote() {
            return quote_;
        }

        public static final int PEMPCKCERTIFICATE_FIELD_NUMBER = 3;
        private ByteString pemPckCertificate_;
        @Override
        public ByteString getPemPckCertificate() {
            return pemPckCertificate_;
        }

        public static final int PCKCRL_FIELD_NUMBER = 4;
        private ByteString pckCrl_;
        @Override
        public ByteString getPckCrl() {
            return pckCrl_;
        }

        public static final int TCBINFOJSON_FIELD_NUMBER = 5;
        private ByteString tcbInfoJson_;
        @Override
        public ByteString getTcbInfoJson() {
            return tcbInfoJson_;
        }

        public static final int QEIDENTITYJSON_FIELD_NUMBER = 6;
        private ByteString qeIdentityJson_;
        @Override
        public ByteString getQeIdentityJson() {
            return qeIdentityJson_;
        }

        public static final int MRENCLAVE_FIELD_NUMBER = 7;
        private ByteString mrEnclave_;
        @Override
        public ByteString getMrEnclave() {
            return mrEnclave_;
        }

        public static final int MRSIGNER_FIELD_NUMBER = 8;
        private ByteString mrsigner_;
        @Override
        public ByteString getMrsigner() {
            return mrsigner_;
        }

        public static final int STATUS_FIELD_NUMBER = 9;
        /**
         * Defaults to 0, which writeTo and getSerializedSize treat as absent and leave out of the
         * output.
         */
        private int status_;
        @Override
        public int getStatus() {
            return status_;
        }

        /**
         * Cache for isInitialized: -1 means not yet checked, 1 means true, 0 means false.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            // No field is required, so the check below always succeeds and the first call caches 1
            // for every later call.
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes fields in ascending number order and skips any field still at its default (empty
         * bytes or zero status), then appends unknown fields. getSerializedSize must skip exactly
         * the same fields, or a parent's length prefix will not match the bytes actually written.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // A three-byte nonce is written as tag 10, length 3 and the three bytes: five bytes in
            // all.
            if (!nonce_.isEmpty()) {
                output.writeBytes(1, nonce_);
            }
            if (!quote_.isEmpty()) {
                output.writeBytes(2, quote_);
            }
            if (!pemPckCertificate_.isEmpty()) {
                output.writeBytes(3, pemPckCertificate_);
            }
            if (!pckCrl_.isEmpty()) {
                output.writeBytes(4, pckCrl_);
            }
            if (!tcbInfoJson_.isEmpty()) {
                output.writeBytes(5, tcbInfoJson_);
            }
            if (!qeIdentityJson_.isEmpty()) {
                output.writeBytes(6, qeIdentityJson_);
            }
            if (!mrEnclave_.isEmpty()) {
                output.writeBytes(7, mrEnclave_);
            }
            if (!mrsigner_.isEmpty()) {
                output.writeBytes(8, mrsigner_);
            }
            // Status 0 is not written, so on the wire a status of 0 cannot be told apart from one
            // that was never set.
            if (status_ != 0) {
                output.writeInt32(9, status_);
            }
            // Unknown fields go after all known ones, in the order the unknown-field set holds
            // them.
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize starts at -1. Because the message never changes, the first computed
            // total is cached and reused.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            // Each test here mirrors the matching test in writeTo, so only fields that are
            // actually written are counted.
            if (!nonce_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(1, nonce_);
            }
            if (!quote_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(2, quote_);
            }
            if (!pemPckCertificate_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(3, pemPckCertificate_);
            }
            if (!pckCrl_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(4, pckCrl_);
            }
            if (!tcbInfoJson_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(5, tcbInfoJson_);
            }
            if (!qeIdentityJson_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(6, qeIdentityJson_);
            }
            // computeBytesSize counts tag, varint length and payload. A 32-byte mrEnclave at field
            // 7 adds 1 + 1 + 32 = 34 bytes, and a 200-byte payload adds 1 + 2 + 200 = 203 because
            // 200 needs a two-byte length.
            if (!mrEnclave_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(7, mrEnclave_);
            }
            if (!mrsigner_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(8, mrsigner_);
            }
            // computeInt32Size(9, 5) is one tag byte plus one varint byte, 2 in total. A negative
            // status costs 1 + 10 = 11 bytes.
            if (status_ != 0) {
                size += CodedOutputStream
                        .computeInt32Size(9, status_);
            }
            // Unknown fields are counted too, matching their write at the end of writeTo.
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(Object obj) {
            // Comparing the same object short-circuits. Anything that is not a RemoteAttestation
            // goes to the base class comparison instead.
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof RemoteAttestation)) {
                return super.equals(obj);
            }
            RemoteAttestation other = (RemoteAttestation) obj;
            // Compares the bytes of all eight byte fields, the status and the unknown fields. Two
            // messages that differ only in an unknown field are therefore not equal.
            return getNonce().equals(other.getNonce())
                    && getQuote().equals(other.getQuote())
                    && getPemPckCertificate().equals(other.getPemPckCertificate())
                    && getPckCrl().equals(other.getPckCrl())
                    && getTcbInfoJson().equals(other.getTcbInfoJson())
                    && getQeIdentityJson().equals(other.getQeIdentityJson())
                    && getMrEnclave().equals(other.getMrEnclave())
                    && getMrsigner().equals(other.getMrsigner())
                    && getStatus() == other.getStatus()
                    && unknownFields.equals(other.unknownFields);
        }

        @Override
        public int hashCode() {
            // A cached 0 means the hash has not been computed. A hash that happens to come out as
            // exactly 0 is therefore recomputed on every call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // For each field with number n and value hash h, the running hash becomes 53 * (37 *
            // hash + n) + h, with int overflow wrapping. Every field is mixed in even when it
            // holds its default, unlike in writeTo, so equal messages always hash alike.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + NONCE_FIELD_NUMBER;
            hash = (53 * hash) + getNonce().hashCode();
            hash = (37 * hash) + QUOTE_FIELD_NUMBER;
            hash = (53 * hash) + getQuote().hashCode();
            hash = (37 * hash) + PEMPCKCERTIFICATE_FIELD_NUMBER;
            hash = (53 * hash) + getPemPckCertificate().hashCode();
            hash = (37 * hash) + PCKCRL_FIELD_NUMBER;
            hash = (53 * hash) + getPckCrl().hashCode();
            hash = (37 * hash) + TCBINFOJSON_FIELD_NUMBER;
            hash = (53 * hash) + getTcbInfoJson().hashCode();
            hash = (37 * hash) + QEIDENTITYJSON_FIELD_NUMBER;
            hash = (53 * hash) + getQeIdentityJson().hashCode();
            hash = (37 * hash) + MRENCLAVE_FIELD_NUMBER;
            hash = (53 * hash) + getMrEnclave().hashCode();
            hash = (37 * hash) + MRSIGNER_FIELD_NUMBER;
            hash = (53 * hash) + getMrsigner().hashCode();
            hash = (37 * hash) + STATUS_FIELD_NUMBER;
            // The int status is used directly as its own hash, so status 3 adds 53 * hash + 3 at
            // this step.
            hash = (53 * hash) + getStatus();
            // Unknown fields are folded in last with factor 29, matching their part in equals.
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * The byte-buffer, byte-string and byte-array overloads hand the data straight to PARSER,
         * which runs the stream constructor and reports malformed input as
         * InvalidProtocolBufferException.
         */
        public static RemoteAttestation parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static RemoteAttestation parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static RemoteAttestation parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static RemoteAttestation parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static RemoteAttestation parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static RemoteAttestation parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Stream overloads go through parseWithIOException, which lets a read failure surface as a
         * plain IOException instead of wrapped in InvalidProtocolBufferException.
         */
        public static RemoteAttestation parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }
        public static RemoteAttestation parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix and then exactly that many bytes, so several messages can
         * be read one after another from one stream. It returns null if the stream is already at
         * its end.
         */
        public static RemoteAttestation parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
        }
        public static RemoteAttestation parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static RemoteAttestation parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }
        public static RemoteAttestation parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Starts from defaultInstance.toBuilder(), which returns an empty Builder without any
         * merge step.
         */
        public static Builder newBuilder() { return defaultInstance.toBuilder(); }
        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Copies the prototype's non-default fields into a fresh builder. The prototype itself is
         * left unchanged because messages are immutable.
         */
        public static Builder newBuilder(RemoteAttestation prototype) {
            return defaultInstance.toBuilder().mergeFromRemoteAttestation(prototype);
        }
        /**
         * The default instance has nothing to copy, so it gets an empty builder directly. Any
         * other message is merged field by field into a new builder.
         */
        @Override
        public Builder toBuilder() {
            if (this == defaultInstance) {
                return new Builder();
            }
            return new Builder().mergeFromRemoteAttestation(this);
        }

        /**
         * Used when this message is edited as a child of a parent builder, so that changes in the
         * child mark the parent as changed.
         */
        @Override
        protected Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code RemoteAttestation}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                RemoteAttestationOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return remoteAttestationDescriptor;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return remoteAttestationDescriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return remoteAttestationFieldAccessors.ensureFieldAccessorsInitialized(
                        RemoteAttestation.class, Builder.class);
            }

            // Construct using RemoteAttestation.newBuilder()
            private Builder() {
                // The empty initializer below means the constructor only sets up base-builder
                // state.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            /**
             * Nothing to create eagerly: RemoteAttestation has no nested message fields and
             * therefore no field builders.
             */
            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }

            /**
             * Resets the base builder's state, including unknown fields, and then every field to
             * the same defaults as the message's default constructor.
             */
            @Override
            public Builder clear() {
                super.clear();
                nonce_ = ByteString.EMPTY;
                quote_ = ByteString.EMPTY;
                pemPckCertificate_ = ByteString.EMPTY;
                pckCrl_ = ByteString.EMPTY;
                tcbInfoJson_ = ByteString.EMPTY;
                qeIdentityJson_ = ByteString.EMPTY;
                mrEnclave_ = ByteString.EMPTY;
                mrsigner_ = ByteString.EMPTY;
                status_ = 0;
                return this;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public RemoteAttestation getDefaultInstanceForType() {
                return RemoteAttestation.getDefaultInstance();
            }

            @Override
            public RemoteAttestation build() {
                RemoteAttestation result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public RemoteAttestation buildPartial() {
                // The new message shares the builder's ByteString references. ByteString is
                // immutable, so later setter calls on this builder swap references but never alter
                // a message already built.
                RemoteAttestation result = new RemoteAttestation(this);
                result.nonce_ = nonce_;
                result.quote_ = quote_;
                result.pemPckCertificate_ = pemPckCertificate_;
                result.pckCrl_ = pckCrl_;
                result.tcbInfoJson_ = tcbInfoJson_;
                result.qeIdentityJson_ = qeIdentityJson_;
                result.mrEnclave_ = mrEnclave_;
                result.mrsigner_ = mrsigner_;
                result.status_ = status_;
                // Marks the builder clean, so the next change is reported again to a parent
                // builder, if any.
                onBuilt();
                return result;
            }

            /**
             * This and the next four reflective overrides only narrow the return type to Builder.
             * The work is done by the base class through the field accessor table.
             */
            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            /**
             * Another RemoteAttestation takes the typed merge. Any other message type is left to
             * the base class reflective merge.
             */
            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof RemoteAttestation) {
                    return mergeFromRemoteAttestation((RemoteAttestation) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Proto3 merge: each field of other that is not at its default overwrites this
             * builder's value, while default fields leave it alone. For example, merging nonce=abc
             * with status=0 into a builder holding status=4 sets nonce to abc and keeps status 4.
             */
            public Builder mergeFromRemoteAttestation(RemoteAttestation other) {
                // Merging the default instance can change nothing, so it returns before onChanged
                // is called.
                if (other == RemoteAttestation.getDefaultInstance()) return this;
                // The test is by reference against ByteString.EMPTY. A different empty ByteString
                // object passes it and is copied, which ends with an empty field either way.
                if (other.getNonce() != ByteString.EMPTY) {
                    setNonce(other.getNonce());
                }
                if (other.getQuote() != ByteString.EMPTY) {
                    setQuote(other.getQuote());
                }
                if (other.getPemPckCertificate() != ByteString.EMPTY) {
                    setPemPckCertificate(other.getPemPckCertificate());
                }
                if (other.getPckCrl() != ByteString.EMPTY) {
                    setPckCrl(other.getPckCrl());
                }
                if (other.getTcbInfoJson() != ByteString.EMPTY) {
                    setTcbInfoJson(other.getTcbInfoJson());
                }
                if (other.getQeIdentityJson() != ByteString.EMPTY) {
                    setQeIdentityJson(other.getQeIdentityJson());
                }
                if (other.getMrEnclave() != ByteString.EMPTY) {
                    setMrEnclave(other.getMrEnclave());
                }
                if (other.getMrsigner() != ByteString.EMPTY) {
                    setMrsigner(other.getMrsigner());
                }
                // Status 0 is treated as unset, so merging can never reset a status back to 0.
                if (other.getStatus() != 0) {
                    setStatus(other.getStatus());
                }
                // Unknown fields of other are added to those already held, not swapped in.
                this.mergeUnknownFields(other.getUnknownFields());
                // Called even when every field of other was at its default, so a parent builder is
                // told of the merge.
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No required fields, so a builder is always ready to build.
                return true;
            }

            /**
             * Parses one message with PARSER and merges it into this builder. If parsing fails,
             * the fields read before the error are still merged in the finally block, and then the
             * error is rethrown.
             */
            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                RemoteAttestation parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // The stream constructor attached its partly filled self to the exception;
                    // that partial message is what gets merged.
                    parsedMessage = (RemoteAttestation) e.getUnfinishedMessage();
                    // Rethrows the IOException that the parse error wraps, if there is one;
                    // otherwise the parse error itself is thrown.
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFromRemoteAttestation(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * The builder's copy of nonce. It starts EMPTY and is never null, because setNonce
             * rejects null.
             */
            private ByteString nonce_ = ByteString.EMPTY;
            @Override
            public ByteString getNonce() {
                return nonce_;
            }
            /**
             * This setter and the other byte setters below reject null, store the given reference,
             * and call onChanged so a parent builder learns of the edit. An empty value is
             * accepted and later left out by writeTo.
             */
            public Builder setNonce(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                nonce_ = value;
                onChanged();
                return this;
            }
            public Builder clearNonce() {
                // Restores the default instance's value, which is EMPTY, so the field is omitted
                // on write.
                nonce_ = getDefaultInstance().getNonce();
                onChanged();
                return this;
            }

            private ByteString quote_ = ByteString.EMPTY;
            @Override
            public ByteString getQuote() {
                return quote_;
            }
            public Builder setQuote(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                quote_ = value;
                onChanged();
                return this;
            }
            public Builder clearQuote() {
                quote_ = getDefaultInstance().getQuote();
                onChanged();
                return this;
            }

            private ByteString pemPckCertificate_ = ByteString.EMPTY;
            @Override
            public ByteString getPemPckCertificate() {
                return pemPckCertificate_;
            }
            public Builder setPemPckCertificate(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                pemPckCertificate_ = value;
                onChanged();
                return this;
            }
            public Builder clearPemPckCertificate() {
                pemPckCertificate_ = getDefaultInstance().getPemPckCertificate();
                onChanged();
                return this;
            }

            private ByteString pckCrl_ = ByteString.EMPTY;
            @Override
            public ByteString getPckCrl() {
                return pckCrl_;
            }
            public Builder setPckCrl(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                pckCrl_ = value;
                onChanged();
                return this;
            }
            public Builder clearPckCrl() {
                pckCrl_ = getDefaultInstance().getPckCrl();
                onChanged();
                return this;
            }

            private ByteString tcbInfoJson_ = ByteString.EMPTY;
            @Override
            public ByteString getTcbInfoJson() {
                return tcbInfoJson_;
            }
            public Builder setTcbInfoJson(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                tcbInfoJson_ = value;
                onChanged();
                return this;
            }
            public Builder clearTcbInfoJson() {
                tcbInfoJson_ = getDefaultInstance().getTcbInfoJson();
                onChanged();
                return this;
            }

            private ByteString qeIdentityJson_ = ByteString.EMPTY;
            @Override
            public ByteString getQeIdentityJson() {
                return qeIdentityJson_;
            }
            public Builder setQeIdentityJson(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                qeIdentityJson_ = value;
                onChanged();
                return this;
            }
            public Builder clearQeIdentityJson() {
                qeIdentityJson_ = getDefaultInstance().getQeIdentityJson();
                onChanged();
                return this;
            }

            private ByteString mrEnclave_ = ByteString.EMPTY;
            @Override
            public ByteString getMrEnclave() {
                return mrEnclave_;
            }
            /**
             * mrEnclave follows the same setter rules; any length is accepted here, and nothing
             * checks the byte content.
             */
            public Builder setMrEnclave(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                mrEnclave_ = value;
                onChanged();
                return this;
            }
            public Builder clearMrEnclave() {
                mrEnclave_ = getDefaultInstance().getMrEnclave();
                onChanged();
                return this;
            }

            private ByteString mrsigner_ = ByteString.EMPTY;
            @Override
            public ByteString getMrsigner() {
                return mrsigner_;
            }
            public Builder setMrsigner(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                mrsigner_ = value;
                onChanged();
                return this;
            }
            public Builder clearMrsigner() {
                mrsigner_ = getDefaultInstance().getMrsigner();
                onChanged();
                return this;
            }

            private int status_ ;
            @Override
            public int getStatus() {
                return status_;
            }
            /**
             * Any int is accepted, including negatives. Only 0 is treated as unset when the
             * message is written or merged.
             */
            public Builder setStatus(int value) {
                status_ = value;
                onChanged();
                return this;
            }
            public Builder clearStatus() {
                // Zero is the proto3 default, the same value the message's default constructor
                // uses.
                status_ = 0;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                    UnknownFieldSet unknownFields) {
                // Replaces all unknown fields through the base class setter's proto3 variant.
                return super.setUnknownFieldsProto3(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    UnknownFieldSet unknownFields) {
                // Adds to the held unknown fields rather than replacing them, the same as the
                // typed merge does.
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }
    /**
     * Read-only view over the three byte fields, shared by ClientMaterial and its Builder.
     */
    public interface ClientMaterialOrBuilder extends MessageOrBuilder {

        /**
         * <code>bytes keystoreCipherDEK = 1;</code>
         */
        ByteString getKeystoreCipherDEK();

        /**
         * <code>bytes seCipherDEK = 2;</code>
         */
        ByteString getSeCipherDEK();

        /**
         * <code>bytes sha256DEK = 3;</code>
         */
        ByteString getSha256DEK();
    }
    /**
     * Protobuf type {@code ClientMaterial}
     */
    public static final class ClientMaterial extends GeneratedMessageV3 implements ClientMaterialOrBuilder {
        private static final long serialVersionUID = 0L;

        /**
         * All three byte fields are EMPTY. CipherMaterialV2 returns this when its clientMaterial
         * field is unset.
         */
        private static final ClientMaterial defaultInstance = new ClientMaterial();

        /**
         * Also used by CipherMaterialV2 to read its field 1 as a length-prefixed nested message.
         */
        private static final Parser<ClientMaterial> PARSER =
                new AbstractParser<ClientMaterial>() {
                    @Override
                    public ClientMaterial parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new ClientMaterial(input, extensionRegistry);
                    }
                };

        // Use ClientMaterial.newBuilder() to construct.
        private ClientMaterial(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Defaults that stay in place for any field missing from the input.
         */
        private ClientMaterial() {
            keystoreCipherDEK_ = ByteString.EMPTY;
            seCipherDEK_ = ByteString.EMPTY;
            sha256DEK_ = ByteString.EMPTY;
        }

        public static ClientMaterial getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public ClientMaterial getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }
        /**
         * The three length-delimited fields arrive as tags 10, 18 and 26, that is field 1, 2 or 3
         * times 8 plus wire type 2. Any other tag is kept as an unknown field.
         */
        private ClientMaterial(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            // A false return from the unknown-field reader ends the loop, just as
                            // tag 0 does.
                            if (!parseUnknownFieldProto3(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            keystoreCipherDEK_ = input.readBytes();
                            break;
                        }
                        case 18: {
                            seCipherDEK_ = input.readBytes();
                            break;
                        }
                        case 26: {
                            // A later record with the same tag replaces the earlier value rather
                            // than appending to it.
                            sha256DEK_ = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Carries the partial message so a merging builder can keep what was read.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
            } finally {
                // Runs on both paths, so a partial message still holds its unknown fields.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            // Message type index 0 of the file descriptor, assigned in the outer static block.
            return clientMaterialDescriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return clientMaterialFieldAccessors.ensureFieldAccessorsInitialized(
                    ClientMaterial.class, Builder.class);
        }

        public static Parser<ClientMaterial> parser() {
            return PARSER;
        }

        @Override
        public Parser<ClientMaterial> getParserForType() {
            return PARSER;
        }

        /**
         * Field numbers 1 to 3 match the tags 10, 18 and 26 in the stream constructor.
         */
        public static final int KEYSTORECIPHERDEK_FIELD_NUMBER = 1;
        private ByteString keystoreCipherDEK_;
        @Override
        public ByteString getKeystoreCipherDEK() {
            return keystoreCipherDEK_;
        }

        public static final int SECIPHERDEK_FIELD_NUMBER = 2;
        private ByteString seCipherDEK_;
        @Override
        public ByteString getSeCipherDEK() {
            return seCipherDEK_;
        }

        public static final int SHA256DEK_FIELD_NUMBER = 3;
        private ByteString sha256DEK_;
        @Override
        public ByteString getSha256DEK() {
            return sha256DEK_;
        }

        /**
         * -1 means not yet checked. With no required fields, the first check caches 1.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes only non-empty fields, in field order. A 32-byte sha256DEK becomes tag 26, a
         * one-byte length 32 and the bytes: 34 bytes.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (!keystoreCipherDEK_.isEmpty()) {
                output.writeBytes(1, keystoreCipherDEK_);
            }
            if (!seCipherDEK_.isEmpty()) {
                output.writeBytes(2, seCipherDEK_);
            }
            if (!sha256DEK_.isEmpty()) {
                output.writeBytes(3, sha256DEK_);
            }
            unknownFields.writeTo(output);
        }

        /**
         * Cached after the first call. An all-empty message with no unknown fields has size 0, and
         * a 200-byte keystoreCipherDEK adds 1 + 2 + 200 = 203.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (!keystoreCipherDEK_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(1, keystoreCipherDEK_);
            }
            if (!seCipherDEK_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(2, seCipherDEK_);
            }
            if (!sha256DEK_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(3, sha256DEK_);
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ClientMaterial)) {
                return super.equals(obj);
            }
            ClientMaterial other = (ClientMaterial) obj;
            // Byte-for-byte comparison of all three fields plus the unknown fields.
            return getKeystoreCipherDEK().equals(other.getKeystoreCipherDEK())
                    && getSeCipherDEK().equals(other.getSeCipherDEK())
                    && getSha256DEK().equals(other.getSha256DEK())
                    && unknownFields.equals(other.unknownFields);
        }

        @Override
        public int hashCode() {
            // A cached 0 means not computed, so a true hash of 0 is recomputed on each call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Each field with number n and value hash h steps the hash to 53 * (37 * hash + n) +
            // h, wrapping on overflow.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + KEYSTORECIPHERDEK_FIELD_NUMBER;
            hash = (53 * hash) + getKeystoreCipherDEK().hashCode();
            hash = (37 * hash) + SECIPHERDEK_FIELD_NUMBER;
            hash = (53 * hash) + getSeCipherDEK().hashCode();
            hash = (37 * hash) + SHA256DEK_FIELD_NUMBER;
            hash = (53 * hash) + getSha256DEK().hashCode();
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static ClientMaterial parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static ClientMaterial parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static ClientMaterial parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static ClientMaterial parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static ClientMaterial parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static ClientMaterial parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Stream reads go through parseWithIOException so I/O errors surface as IOException.
         */
        public static ClientMaterial parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }
        public static ClientMaterial parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads a length prefix and then that many bytes. It returns null if the stream is already
         * at its end.
         */
        public static ClientMaterial parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
        }
        public static ClientMaterial parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static ClientMaterial parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }
        public static ClientMaterial parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * The default instance gives an empty builder without merging.
         */
        public static Builder newBuilder() { return defaultInstance.toBuilder(); }
        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder(ClientMaterial prototype) {
            // Unlike the other classes, the typed merge here is an overload named mergeFrom. The
            // call binds to mergeFrom(ClientMaterial) because the argument's static type is
            // ClientMaterial.
            return defaultInstance.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            if (this == defaultInstance) {
                return new Builder();
            }
            return new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            // Used when a parent builder, such as CipherMaterialV2's, edits this message in place.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code ClientMaterial}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements ClientMaterialOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return clientMaterialDescriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return clientMaterialFieldAccessors.ensureFieldAccessorsInitialized(
                        ClientMaterial.class, Builder.class);
            }

            // Construct using ClientMaterial.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            /**
             * Nothing to create: ClientMaterial has no nested message fields.
             */
            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }

            /**
             * Resets the base state and all three fields to EMPTY.
             */
            @Override
            public Builder clear() {
                super.clear();
                keystoreCipherDEK_ = ByteString.EMPTY;
                seCipherDEK_ = ByteString.EMPTY;
                sha256DEK_ = ByteString.EMPTY;
                return this;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return clientMaterialDescriptor;
            }

            @Override
            public ClientMaterial getDefaultInstanceForType() {
                return ClientMaterial.getDefaultInstance();
            }

            @Override
            public ClientMaterial build() {
                // The initialization check always passes here, since no field is required.
                ClientMaterial result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public ClientMaterial buildPartial() {
                // The result shares the builder's immutable ByteString references, so later setter
                // calls do not affect it.
                ClientMaterial result = new ClientMaterial(this);
                result.keystoreCipherDEK_ = keystoreCipherDEK_;
                result.seCipherDEK_ = seCipherDEK_;
                result.sha256DEK_ = sha256DEK_;
                // Marks the builder clean so its next change is reported to a parent builder, if
                // any.
                onBuilt();
                return result;
            }

            /**
             * These reflective overrides only narrow the return type and defer to the base class.
             */
            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(Message other) {
                // The cast makes the compiler select the ClientMaterial overload, so this method
                // does not call itself again.
                if (other instanceof ClientMaterial) {
                    return mergeFrom((ClientMaterial)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }
            /**
             * Copies each field of other that is not the EMPTY instance, then appends its unknown
             * fields. For example, a builder holding keystoreCipherDEK=a that merges one holding
             * only seCipherDEK=b ends with both a and b.
             */
            public Builder mergeFrom(ClientMaterial other) {
                // Merging the shared default instance is a no-op and skips onChanged.
                if (other == ClientMaterial.getDefaultInstance()) return this;
                if (other.getKeystoreCipherDEK() != ByteString.EMPTY) {
                    setKeystoreCipherDEK(other.getKeystoreCipherDEK());
                }
                if (other.getSeCipherDEK() != ByteString.EMPTY) {
                    setSeCipherDEK(other.getSeCipherDEK());
                }
                if (other.getSha256DEK() != ByteString.EMPTY) {
                    setSha256DEK(other.getSha256DEK());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Fields parsed before a failure are merged in the finally block before the error
             * propagates.
             */
            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ClientMaterial parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ClientMaterial) e.getUnfinishedMessage();
                    // Rethrows the wrapped IOException if there is one, otherwise the parse error.
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Starts EMPTY and stays non-null, because the setter rejects null.
             */
            private ByteString keystoreCipherDEK_ = ByteString.EMPTY;
            @Override
            public ByteString getKeystoreCipherDEK() {
                return keystoreCipherDEK_;
            }
            /**
             * Rejects null, stores the reference and calls onChanged. An empty value means the
             * field is omitted on write.
             */
            public Builder setKeystoreCipherDEK(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                keystoreCipherDEK_ = value;
                onChanged();
                return this;
            }
            public Builder clearKeystoreCipherDEK() {
                // Restores the default instance's value, EMPTY.
                keystoreCipherDEK_ = getDefaultInstance().getKeystoreCipherDEK();
                onChanged();
                return this;
            }

            private ByteString seCipherDEK_ = ByteString.EMPTY;
            @Override
            public ByteString getSeCipherDEK() {
                return seCipherDEK_;
            }
            /**
             * Same rules as the other byte setters: rejects null, then stores and reports the
             * change.
             */
            public Builder setSeCipherDEK(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                seCipherDEK_ = value;
                onChanged();
                return this;
            }
            public Builder clearSeCipherDEK() {
                seCipherDEK_ = getDefaultInstance().getSeCipherDEK();
                onChanged();
                return this;
            }

            private ByteString sha256DEK_ = ByteString.EMPTY;
            @Override
            public ByteString getSha256DEK() {
                return sha256DEK_;
            }
            /**
             * Stores whatever bytes are given; nothing here checks their length.
             */
            public Builder setSha256DEK(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                sha256DEK_ = value;
                onChanged();
                return this;
            }
            public Builder clearSha256DEK() {
                sha256DEK_ = getDefaultInstance().getSha256DEK();
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                    UnknownFieldSet unknownFields) {
                // Replaces the unknown fields through the base setter's proto3 variant.
                return super.setUnknownFieldsProto3(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }

    /**
     * Adds a has method for each nested message, because an unset nested field is null, which is
     * distinct from one set to its default. The bytes and bool fields have no such presence.
     */
    public interface CipherMaterialV2OrBuilder
            extends MessageOrBuilder {

        /**
         * <code>.ClientMaterial clientMaterial = 1;</code>
         */
        boolean hasClientMaterial();
        /**
         * <code>.ClientMaterial clientMaterial = 1;</code>
         */
        ClientMaterial getClientMaterial();
        /**
         * <code>.ClientMaterial clientMaterial = 1;</code>
         */
        ClientMaterialOrBuilder getClientMaterialOrBuilder();

        /**
         * <code>.ServerMaterial serverMaterial = 2;</code>
         */
        boolean hasServerMaterial();
        /**
         * <code>.ServerMaterial serverMaterial = 2;</code>
         */
        ServerMaterial getServerMaterial();
        /**
         * <code>.ServerMaterial serverMaterial = 2;</code>
         */
        ServerMaterialOrBuilder getServerMaterialOrBuilder();

        /**
         * <code>.RemoteAttestation remoteAttestation = 3;</code>
         */
        boolean hasRemoteAttestation();
        /**
         * <code>.RemoteAttestation remoteAttestation = 3;</code>
         */
        RemoteAttestation getRemoteAttestation();
        /**
         * <code>.RemoteAttestation remoteAttestation = 3;</code>
         */
        RemoteAttestationOrBuilder getRemoteAttestationOrBuilder();

        /**
         * <code>bytes iv = 4;</code>
         */
        ByteString getIv();

        /**
         * <code>bool hmac = 5;</code>
         */
        boolean getHmac();
    }
    /**
     * Protobuf type {@code CipherMaterialV2}
     */
    public static final class CipherMaterialV2 extends
            GeneratedMessageV3 implements
            CipherMaterialV2OrBuilder {
        private static final long serialVersionUID = 0L;

        /**
         * All three nested fields are null and iv is EMPTY, so every has method on this instance
         * returns false.
         */
        private static final CipherMaterialV2 defaultInstance = new CipherMaterialV2();

        /**
         * Each call parses a new CipherMaterialV2, delegating the nested records to the three
         * nested parsers.
         */
        private static final Parser<CipherMaterialV2> PARSER =
                new AbstractParser<CipherMaterialV2>() {
                    @Override
                    public CipherMaterialV2 parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new CipherMaterialV2(input, extensionRegistry);
                    }
                };

        // Use CipherMaterialV2.newBuilder() to construct.
        private CipherMaterialV2(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Nested fields are left null by Java's default, which is how the has methods tell unset
         * from set.
         */
        private CipherMaterialV2() {
            iv_ = ByteString.EMPTY;
            hmac_ = false;
        }

        public static CipherMaterialV2 getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public CipherMaterialV2 getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }
        /**
         * Reads tags 10, 18 and 26 as nested messages, 34 as iv and 40 as hmac. Everything else is
         * kept as unknown fields.
         */
        private CipherMaterialV2(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownFieldProto3(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // A repeated field-1 record is merged into the one already read, not
                        // swapped in: the earlier value becomes a builder, the new one is merged
                        // over it and rebuilt. A first record holding keystoreCipherDEK and a
                        // second holding only seCipherDEK yield a ClientMaterial with both.
                        case 10: {
                            ClientMaterial.Builder subBuilder = null;
                            if (clientMaterial_ != null) {
                                subBuilder = clientMaterial_.toBuilder();
                            }
                            // readMessage reads a length prefix and parses exactly that many bytes
                            // with ClientMaterial's parser.
                            clientMaterial_ = input.readMessage(ClientMaterial.parser(), extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(clientMaterial_);
                                // buildPartial skips the initialization check; none of these
                                // nested types has required fields anyway.
                                clientMaterial_ = subBuilder.buildPartial();
                            }
                            break;
                        }
                        case 18: {
                            // ServerMaterial's builder type is ServerMaterialBuilder, and its
                            // typed merge is mergeFromServerMaterial.
                            ServerMaterial.ServerMaterialBuilder subBuilder = null;
                            if (serverMaterial_ != null) {
                                subBuilder = serverMaterial_.toBuilder();
                            }
                            // Tag 18 is field 2 with wire type 2; the nested bytes are handed to
                            // ServerMaterial's parser.
                            serverMaterial_ = input.readMessage(ServerMaterial.parser(), extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFromServerMaterial(serverMaterial_);
                                serverMaterial_ = subBuilder.buildPartial();
                            }
                            break;
                        }
                        case 26: {
                            RemoteAttestation.Builder subBuilder = null;
                            if (remoteAttestation_ != null) {
                                subBuilder = remoteAttestation_.toBuilder();
                            }
                            // Tag 26 is field 3 with wire type 2; the nested bytes are handed to
                            // RemoteAttestation's parser.
                            remoteAttestation_ = input.readMessage(RemoteAttestation.parser(), extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFromRemoteAttestation(remoteAttestation_);
                                remoteAttestation_ = subBuilder.buildPartial();
                            }
                            break;
                        }
                        case 34: {
                            iv_ = input.readBytes();
                            break;
                        }
                        case 40: {
                            // Tag 40 is field 5 with varint wire type 0: 5 * 8 + 0. Any non-zero
                            // varint reads as true.
                            hmac_ = input.readBool();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
            } finally {
                // Runs even on failure, so the partial message has its unknown fields.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            // Message type index 3 of the file descriptor, assigned in the outer static block.
            return cipherMaterialV2Descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds the table to CipherMaterialV2Builder, the builder class that reflection
            // searches for accessor methods.
            return cipherMaterialV2FieldAccessors.ensureFieldAccessorsInitialized(
                    CipherMaterialV2.class, CipherMaterialV2Builder.class);
        }

        public static Parser<CipherMaterialV2> parser() {
            return PARSER;
        }

        @Override
        public Parser<CipherMaterialV2> getParserForType() {
            return PARSER;
        }

        public static final int CLIENTMATERIAL_FIELD_NUMBER = 1;
        /**
         * Null means unset. The getter substitutes the default instance, so callers never receive
         * null.
         */
        private ClientMaterial clientMaterial_;
        @Override
        public boolean hasClientMaterial() {
            return clientMaterial_ != null;
        }
        @Override
        public ClientMaterial getClientMaterial() {
            return clientMaterial_ == null ? ClientMaterial.getDefaultInstance() : clientMaterial_;
        }
        @Override
        public ClientMaterialOrBuilder getClientMaterialOrBuilder() {
            // A built message serves as its own OrBuilder view.
            return getClientMaterial();
        }

        public static final int SERVERMATERIAL_FIELD_NUMBER = 2;
        private ServerMaterial serverMaterial_;
        @Override
        public boolean hasServerMaterial() {
            return serverMaterial_ != null;
        }
        @Override
        public ServerMaterial getServerMaterial() {
            return serverMaterial_ == null ? ServerMaterial.getDefaultInstance() : serverMaterial_;
        }
        @Override
        public ServerMaterialOrBuilder getServerMaterialOrBuilder() {
            return getServerMaterial();
        }

        public static final int REMOTEATTESTATION_FIELD_NUMBER = 3;
        private RemoteAttestation remoteAttestation_;
        @Override
        public boolean hasRemoteAttestation() {
            return remoteAttestation_ != null;
        }
        @Override
        public RemoteAttestation getRemoteAttestation() {
            return remoteAttestation_ == null ? RemoteAttestation.getDefaultInstance() : remoteAttestation_;
        }
        @Override
        public RemoteAttestationOrBuilder getRemoteAttestationOrBuilder() {
            return getRemoteAttestation();
        }

        public static final int IV_FIELD_NUMBER = 4;
        private ByteString iv_;
        @Override
        public ByteString getIv() {
            return iv_;
        }

        public static final int HMAC_FIELD_NUMBER = 5;
        /**
         * False is the default and is not written.
         */
        private boolean hmac_;
        @Override
        public boolean getHmac() {
            return hmac_;
        }

        /**
         * -1 means not yet checked. No field is required, so the first check caches 1.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Nested messages are written whenever they are non-null, even if every field inside them
         * is default. Such a message costs two bytes: its tag and a zero length.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (clientMaterial_ != null) {
                output.writeMessage(1, getClientMaterial());
            }
            if (serverMaterial_ != null) {
                output.writeMessage(2, getServerMaterial());
            }
            if (remoteAttestation_ != null) {
                output.writeMessage(3, getRemoteAttestation());
            }
            // iv is omitted when empty, like the other byte fields.
            if (!iv_.isEmpty()) {
                output.writeBytes(4, iv_);
            }
            // Only true is written, as tag 40 followed by the byte 1.
            if (hmac_) {
                output.writeBool(5, hmac_);
            }
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // Cached after the first call, since the message never changes.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (clientMaterial_ != null) {
                // computeMessageSize counts tag, length prefix and the nested message's own size.
                // A 34-byte ClientMaterial at field 1 adds 1 + 1 + 34 = 36.
                size += CodedOutputStream
                        .computeMessageSize(1, getClientMaterial());
            }
            if (serverMaterial_ != null) {
                size += CodedOutputStream
                        .computeMessageSize(2, getServerMaterial());
            }
            if (remoteAttestation_ != null) {
                size += CodedOutputStream
                        .computeMessageSize(3, getRemoteAttestation());
            }
            if (!iv_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(4, iv_);
            }
            if (hmac_) {
                // A true hmac adds computeBoolSize(5, true) = 2: one tag byte and one value byte.
                size += CodedOutputStream
                        .computeBoolSize(5, hmac_);
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof CipherMaterialV2)) {
                return super.equals(obj);
            }
            CipherMaterialV2 other = (CipherMaterialV2) obj;
            // Presence must match first. A set-but-default nested message differs from an unset
            // one, even though both getters would return equal default instances.
            boolean result = hasClientMaterial() == other.hasClientMaterial();
            if (hasClientMaterial()) {
                result = result && getClientMaterial().equals(other.getClientMaterial());
            }
            result = result && hasServerMaterial() == other.hasServerMaterial();
            if (hasServerMaterial()) {
                result = result && getServerMaterial().equals(other.getServerMaterial());
            }
            result = result && hasRemoteAttestation() == other.hasRemoteAttestation();
            if (hasRemoteAttestation()) {
                result = result && getRemoteAttestation().equals(other.getRemoteAttestation());
            }
            // iv and hmac have no presence, so they are compared by value only.
            result = result && getIv().equals(other.getIv());
            result = result && getHmac() == other.getHmac();
            result = result && unknownFields.equals(other.unknownFields);
            return result;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // Nested fields add to the hash only when set, so presence alone can change the hash.
            // This matches equals, which compares presence first.
            if (hasClientMaterial()) {
                hash = (37 * hash) + CLIENTMATERIAL_FIELD_NUMBER;
                hash = (53 * hash) + getClientMaterial().hashCode();
            }
            if (hasServerMaterial()) {
                hash = (37 * hash) + SERVERMATERIAL_FIELD_NUMBER;
                hash = (53 * hash) + getServerMaterial().hashCode();
            }
            if (hasRemoteAttestation()) {
                hash = (37 * hash) + REMOTEATTESTATION_FIELD_NUMBER;
                hash = (53 * hash) + getRemoteAttestation().hashCode();
            }
            hash = (37 * hash) + IV_FIELD_NUMBER;
            hash = (53 * hash) + getIv().hashCode();
            hash = (37 * hash) + HMAC_FIELD_NUMBER;
            // Internal.hashBoolean turns the flag into a fixed int per value before mixing.
            hash = (53 * hash) + Internal.hashBoolean(getHmac());
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static CipherMaterialV2 parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static CipherMaterialV2 parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static CipherMaterialV2 parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static CipherMaterialV2 parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static CipherMaterialV2 parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static CipherMaterialV2 parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Stream reads go through parseWithIOException so I/O errors surface as IOException.
         */
        public static CipherMaterialV2 parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }
        public static CipherMaterialV2 parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads a length prefix and then exactly that many bytes. It returns null if the stream is
         * already at its end.
         */
        public static CipherMaterialV2 parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
        }
        public static CipherMaterialV2 parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static CipherMaterialV2 parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }
        public static CipherMaterialV2 parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Builders start from an empty CipherMaterialV2Builder with no nested values set.
         */
        public static CipherMaterialV2Builder newBuilder() { return defaultInstance.toBuilder(); }
        @Override
        public CipherMaterialV2Builder newBuilderForType() { return newBuilder(); }
        public static CipherMaterialV2Builder newBuilder(CipherMaterialV2 prototype) {
            // Copies the prototype's set nested messages, a non-EMPTY iv and a true hmac into a
            // new builder.
            return defaultInstance.toBuilder().mergeFromCipherMaterialV2(prototype);
        }
        @Override
        public CipherMaterialV2Builder toBuilder() {
            // The default instance has nothing set, so no merge is needed.
            if (this == defaultInstance) {
                return new CipherMaterialV2Builder();
            }
            return new CipherMaterialV2Builder().mergeFromCipherMaterialV2(this);
        }

        @Override
        protected CipherMaterialV2Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            // Used when this message is edited as a child of another builder.
            CipherMaterialV2Builder builder = new CipherMaterialV2Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code CipherMaterialV2}
         */
        public static final class CipherMaterialV2Builder extends
                GeneratedMessageV3.Builder<CipherMaterialV2Builder> implements
                CipherMaterialV2OrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return cipherMaterialV2Descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return cipherMaterialV2FieldAccessors.ensureFieldAccessorsInitialized(
                        CipherMaterialV2.class, CipherMaterialV2Builder.class);
            }

            // Construct using CipherMaterialV2.newBuilder()
            private CipherMaterialV2Builder() {
                // No field builders are made here; each is created on demand by its
                // get-FieldBuilder method.
                maybeForceBuilderInitialization();
            }

            private CipherMaterialV2Builder(
                    GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            /**
             * Empty either way; the three nested field builders are created lazily instead.
             */
            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }

            /**
             * Both branches of each nested check null the stored value; the second also drops the
             * field builder, so has methods report unset afterwards.
             */
            @Override
            public CipherMaterialV2Builder clear() {
                super.clear();
                if (clientMaterialBuilder_ == null) {
                    clientMaterial_ = null;
                } else {
                    clientMaterial_ = null;
                    clientMaterialBuilder_ = null;
                }
                if (serverMaterialBuilder_ == null) {
                    serverMaterial_ = null;
                } else {
                    serverMaterial_ = null;
                    serverMaterialBuilder_ = null;
                }
                if (remoteAttestationBuilder_ == null) {
                    remoteAttestation_ = null;
                } else {
                    remoteAttestation_ = null;
                    remoteAttestationBuilder_ = null;
                }
                // iv and hmac go back to their defaults, which writeTo omits.
                iv_ = ByteString.EMPTY;
                hmac_ = false;
                return this;
            }

            @Override
            public CipherMaterialV2Builder clone() {
                return super.clone();
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return cipherMaterialV2Descriptor;
            }

            @Override
            public CipherMaterialV2 getDefaultInstanceForType() {
                return CipherMaterialV2.getDefaultInstance();
            }

            /**
             * The initialization check always passes, since no field here or in the nested types
             * is required.
             */
            @Override
            public CipherMaterialV2 build() {
                CipherMaterialV2 result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public CipherMaterialV2 buildPartial() {
                CipherMaterialV2 result = new CipherMaterialV2(this);
                // When a field builder exists it holds the current value, so the result takes its
                // build(); otherwise the plain field, possibly null, is copied as is.
                if (clientMaterialBuilder_ == null) {
                    result.clientMaterial_ = clientMaterial_;
                } else {
                    // Building from the field builder gives a separate immutable child, so later
                    // edits to the child builder do not reach this result.
                    result.clientMaterial_ = clientMaterialBuilder_.build();
                }
                if (serverMaterialBuilder_ == null) {
                    result.serverMaterial_ = serverMaterial_;
                } else {
                    result.serverMaterial_ = serverMaterialBuilder_.build();
                }
                if (remoteAttestationBuilder_ == null) {
                    result.remoteAttestation_ = remoteAttestation_;
                } else {
                    result.remoteAttestation_ = remoteAttestationBuilder_.build();
                }
                result.iv_ = iv_;
                result.hmac_ = hmac_;
                // Marks the builder clean so the next change is reported to a parent, if any.
                onBuilt();
                return result;
            }

            /**
             * These reflective overrides only narrow the return type and defer to the base class.
             */
            @Override
            public CipherMaterialV2Builder setField(
                    Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            @Override
            public CipherMaterialV2Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public CipherMaterialV2Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public CipherMaterialV2Builder setRepeatedField(
                    Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public CipherMaterialV2Builder addRepeatedField(
                    Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public CipherMaterialV2Builder mergeFrom(Message other) {
                // A CipherMaterialV2 takes the typed merge; other message types use the base
                // reflective merge.
                if (other instanceof CipherMaterialV2) {
                    return mergeFromCipherMaterialV2((CipherMaterialV2)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Nested messages present in other are merged field by field into what this builder
             * holds, not swapped in. iv is copied when it is not the EMPTY instance, and hmac only
             * when true, so merging a false flag never clears a true one.
             */
            public CipherMaterialV2Builder mergeFromCipherMaterialV2(CipherMaterialV2 other) {
                if (other == CipherMaterialV2.getDefaultInstance()) return this;
                if (other.hasClientMaterial()) {
                    mergeClientMaterial(other.getClientMaterial());
                }
                if (other.hasServerMaterial()) {
                    mergeServerMaterial(other.getServerMaterial());
                }
                if (other.hasRemoteAttestation()) {
                    mergeRemoteAttestation(other.getRemoteAttestation());
                }
                if (other.getIv() != ByteString.EMPTY) {
                    setIv(other.getIv());
                }
                if (other.getHmac()) {
                    setHmac(other.getHmac());
                }
                // Unknown fields are added to those already held.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public CipherMaterialV2Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A failed parse still leaves its partial message to be merged in the finally
                // block before the error propagates.
                CipherMaterialV2 parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (CipherMaterialV2) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFromCipherMaterialV2(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Only one of clientMaterial_ and clientMaterialBuilder_ carries the value at a time.
             * Once the field builder is created, the plain field is nulled and all access goes
             * through the builder.
             */
            private ClientMaterial clientMaterial_ = null;
            private SingleFieldBuilderV3<
                    ClientMaterial, ClientMaterial.Builder, ClientMaterialOrBuilder> clientMaterialBuilder_;
            @Override
            public boolean hasClientMaterial() {
                // A created field builder counts as set even if nothing was written to it, so
                // calling getClientMaterialBuilder alone makes the field present.
                return clientMaterialBuilder_ != null || clientMaterial_ != null;
            }
            @Override
            public ClientMaterial getClientMaterial() {
                // Without a field builder the stored message, or the default if unset, is
                // returned; with one, the builder's current message is returned.
                if (clientMaterialBuilder_ == null) {
                    return clientMaterial_ == null ? ClientMaterial.getDefaultInstance() : clientMaterial_;
                } else {
                    return clientMaterialBuilder_.getMessage();
                }
            }
            /**
             * Without a field builder the value is checked for null and stored directly; otherwise
             * it is handed to the field builder.
             */
            public CipherMaterialV2Builder setClientMaterial(ClientMaterial value) {
                if (clientMaterialBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    clientMaterial_ = value;
                    onChanged();
                } else {
                    clientMaterialBuilder_.setMessage(value);
                }
                return this;
            }
            /**
             * Builds the given builder right away, so later changes to that builder do not reach
             * this field.
             */
            public CipherMaterialV2Builder setClientMaterial(
                    ClientMaterial.Builder builderForValue) {
                if (clientMaterialBuilder_ == null) {
                    clientMaterial_ = builderForValue.build();
                    onChanged();
                } else {
                    clientMaterialBuilder_.setMessage(builderForValue.build());
                }
                return this;
            }
            /**
             * When a value is already held, a new message is built from it with value merged over
             * it; otherwise value is taken as is. A held keystoreCipherDEK=a merged with
             * seCipherDEK=b ends with both.
             */
            public CipherMaterialV2Builder mergeClientMaterial(ClientMaterial value) {
                if (clientMaterialBuilder_ == null) {
                    if (clientMaterial_ != null) {
                        // newBuilder copies the held message into a fresh builder, so the held
                        // message itself is not modified.
                        clientMaterial_ = ClientMaterial.newBuilder(clientMaterial_).mergeFrom(value).buildPartial();
                    } else {
                        clientMaterial_ = value;
                    }
                    onChanged();
                } else {
                    clientMaterialBuilder_.mergeFrom(value);
                }
                return this;
            }
            /**
             * Returns the field to unset, dropping any field builder, so hasClientMaterial becomes
             * false.
             */
            public CipherMaterialV2Builder clearClientMaterial() {
                if (clientMaterialBuilder_ == null) {
                    clientMaterial_ = null;
                    onChanged();
                } else {
                    clientMaterial_ = null;
                    clientMaterialBuilder_ = null;
                }
                return this;
            }
            /**
             * Returns a live child builder whose edits show up here and in buildPartial. onChanged
             * is called first because the caller may change the field through it.
             */
            public ClientMaterial.Builder getClientMaterialBuilder() {
                onChanged();
                return getClientMaterialFieldBuilder().getBuilder();
            }
            @Override
            public ClientMaterialOrBuilder getClientMaterialOrBuilder() {
                // Prefers the field builder's live view when one exists, so callers see edits in
                // progress.
                if (clientMaterialBuilder_ != null) {
                    return clientMaterialBuilder_.getMessageOrBuilder();
                } else {
                    return clientMaterial_ == null ?
                            ClientMaterial.getDefaultInstance() : clientMaterial_;
                }
            }
            /**
             * Created on first need from the current value, or the default if unset, and linked to
             * this builder as its parent. The plain field is then nulled so the builder is the
             * only holder.
             */
            private SingleFieldBuilderV3<
                    ClientMaterial, ClientMaterial.Builder, ClientMaterialOrBuilder>
            getClientMaterialFieldBuilder() {
                if (clientMaterialBuilder_ == null) {
                    clientMaterialBuilder_ = new SingleFieldBuilderV3<
                            ClientMaterial, ClientMaterial.Builder, ClientMaterialOrBuilder>(
                            getClientMaterial(),
                            getParentForChildren(),
                            isClean());
                    clientMaterial_ = null;
                }
                return clientMaterialBuilder_;
            }

            /**
             * Same lazy scheme as clientMaterial, but typed with
             * ServerMaterial.ServerMaterialBuilder.
             */
            private ServerMaterial serverMaterial_ = null;
            private SingleFieldBuilderV3<
                    ServerMaterial, ServerMaterial.ServerMaterialBuilder, ServerMaterialOrBuilder> serverMaterialBuilder_;
            @Override
            public boolean hasServerMaterial() {
                // Present if either the stored message or a field builder exists.
                return serverMaterialBuilder_ != null || serverMaterial_ != null;
            }
            @Override
            public ServerMaterial getServerMaterial() {
                if (serverMaterialBuilder_ == null) {
                    return serverMaterial_ == null ? ServerMaterial.getDefaultInstance() : serverMaterial_;
                } else {
                    return serverMaterialBuilder_.getMessage();
                }
            }
            /**
             * A null value is rejected on the direct path; with a field builder, the value goes to
             * it.
             */
            public CipherMaterialV2Builder setServerMaterial(ServerMaterial value) {
                if (serverMaterialBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    serverMaterial_ = value;
                    onChanged();
                } else {
                    serverMaterialBuilder_.setMessage(value);
                }
                return this;
            }
            /**
             * The given builder is built at once; later edits to it are not seen here.
             */
            public CipherMaterialV2Builder setServerMaterial(
                    ServerMaterial.ServerMaterialBuilder builderForValue) {
                if (serverMaterialBuilder_ == null) {
                    serverMaterial_ = builderForValue.build();
                    onChanged();
                } else {
                    serverMaterialBuilder_.setMessage(builderForValue.build());
                }
                return this;
            }
            /**
             * Merges value over the held ServerMaterial, or takes value as is when none is held.
             */
            public CipherMaterialV2Builder mergeServerMaterial(ServerMaterial value) {
                if (serverMaterialBuilder_ == null) {
                    if (serverMaterial_ != null) {
                        // ServerMaterial's typed merge is named mergeFromServerMaterial; a
                        // non-EMPTY symCipherDEK or asymCipherDEK in value replaces the held one.
                        serverMaterial_ = ServerMaterial.newBuilder(serverMaterial_).mergeFromServerMaterial(value).buildPartial();
                    } else {
                        serverMaterial_ = value;
                    }
                    onChanged();
                } else {
                    serverMaterialBuilder_.mergeFrom(value);
                }
                return this;
            }
            /**
             * Returns the field to unset and drops any field builder.
             */
            public CipherMaterialV2Builder clearServerMaterial() {
                if (serverMaterialBuilder_ == null) {
                    serverMaterial_ = null;
                    onChanged();
                } else {
                    serverMaterial_ = null;
                    serverMaterialBuilder_ = null;
                }
                return this;
            }
            /**
             * Creating the child builder makes hasServerMaterial true from this point on.
             */
            public ServerMaterial.ServerMaterialBuilder getServerMaterialBuilder() {
                onChanged();
                return getServerMaterialFieldBuilder().getBuilder();
            }
            @Override
            public ServerMaterialOrBuilder getServerMaterialOrBuilder() {
                if (serverMaterialBuilder_ != null) {
                    return serverMaterialBuilder_.getMessageOrBuilder();
                } else {
                    return serverMaterial_ == null ?
                            ServerMaterial.getDefaultInstance() : serverMaterial_;
                }
            }
            /**
             * Seeds the field builder with the current value and nulls the plain field, so it
             * becomes the only holder.
             */
            private SingleFieldBuilderV3<
                    ServerMaterial, ServerMaterial.ServerMaterialBuilder, ServerMaterialOrBuilder>
            getServerMaterialFieldBuilder() {
                if (serverMaterialBuilder_ == null) {
                    serverMaterialBuilder_ = new SingleFieldBuilderV3<
                            ServerMaterial, ServerMaterial.ServerMaterialBuilder, ServerMaterialOrBuilder>(
                            getServerMaterial(),
                            getParentForChildren(),
                            isClean());
                    serverMaterial_ = null;
                }
                return serverMaterialBuilder_;
            }

            /**
             * Same lazy scheme for the attestation, typed with RemoteAttestation.Builder.
             */
            private RemoteAttestation remoteAttestation_ = null;
            private SingleFieldBuilderV3<
                    RemoteAttestation, RemoteAttestation.Builder, RemoteAttestationOrBuilder> remoteAttestationBuilder_;
            @Override
            public boolean hasRemoteAttestation() {
                // Present if either the stored message or a field builder exists.
                return remoteAttestationBuilder_ != null || remoteAttestation_ != null;
            }
            @Override
            public RemoteAttestation getRemoteAttestation() {
                if (remoteAttestationBuilder_ == null) {
                    return remoteAttestation_ == null ? RemoteAttestation.getDefaultInstance() : remoteAttestation_;
                } else {
                    return remoteAttestationBuilder_.getMessage();
                }
            }
            /**
             * A null value is rejected on the direct path; with a field builder, the value goes to
             * it.
             */
            public CipherMaterialV2Builder setRemoteAttestation(RemoteAttestation value) {
                if (remoteAttestationBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    remoteAttestation_ = value;
                    onChanged();
                } else {
                    remoteAttestationBuilder_.setMessage(value);
                }
                return this;
            }
            public CipherMaterialV2Builder setRemoteAttestation(
                    RemoteAttestation.Builder builderForValue) {
                if (remoteAttestationBuilder_ == null) {
                    remoteAttestation_ = builderForValue.build();
                    onChanged();
                } else {
                    remoteAttestationBuilder_.setMessage(builderForValue.build());
                }
                return this;
            }
            /**
             * Merges value over the held attestation, or takes value as is when none is held.
             */
            public CipherMaterialV2Builder mergeRemoteAttestation(RemoteAttestation value) {
                if (remoteAttestationBuilder_ == null) {
                    if (remoteAttestation_ != null) {
                        // Only fields of value that are not at their default replace the held
                        // ones, so a merged status of 0 keeps the held status.
                        remoteAttestation_ = RemoteAttestation.newBuilder(remoteAttestation_).mergeFromRemoteAttestation(value).buildPartial();
                    } else {
                        remoteAttestation_ = value;
                    }
                    onChanged();
                } else {
                    remoteAttestationBuilder_.mergeFrom(value);
                }
                return this;
            }
            /**
             * Returns the field to unset and drops any field builder.
             */
            public CipherMaterialV2Builder clearRemoteAttestation() {
                if (remoteAttestationBuilder_ == null) {
                    remoteAttestation_ = null;
                    onChanged();
                } else {
                    remoteAttestation_ = null;
                    remoteAttestationBuilder_ = null;
                }
                return this;
            }
            /**
             * Creating the child builder makes hasRemoteAttestation true from this point on.
             */
            public RemoteAttestation.Builder getRemoteAttestationBuilder() {
                onChanged();
                return getRemoteAttestationFieldBuilder().getBuilder();
            }
            @Override
            public RemoteAttestationOrBuilder getRemoteAttestationOrBuilder() {
                if (remoteAttestationBuilder_ != null) {
                    return remoteAttestationBuilder_.getMessageOrBuilder();
                } else {
                    return remoteAttestation_ == null ?
                            RemoteAttestation.getDefaultInstance() : remoteAttestation_;
                }
            }
            /**
             * Seeds the field builder from the current value and nulls the plain field, leaving
             * one holder.
             */
            private SingleFieldBuilderV3<
                    RemoteAttestation, RemoteAttestation.Builder, RemoteAttestationOrBuilder>
            getRemoteAttestationFieldBuilder() {
                if (remoteAttestationBuilder_ == null) {
                    remoteAttestationBuilder_ = new SingleFieldBuilderV3<
                            RemoteAttestation, RemoteAttestation.Builder, RemoteAttestationOrBuilder>(
                            getRemoteAttestation(),
                            getParentForChildren(),
                            isClean());
                    remoteAttestation_ = null;
                }
                return remoteAttestationBuilder_;
            }

            /**
             * Starts EMPTY and stays non-null, because setIv rejects null.
             */
            private ByteString iv_ = ByteString.EMPTY;
            @Override
            public ByteString getIv() {
                return iv_;
            }
            /**
             * Rejects null and stores the reference. An empty iv is left out by writeTo.
             */
            public CipherMaterialV2Builder setIv(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                iv_ = value;
                onChanged();
                return this;
            }
            public CipherMaterialV2Builder clearIv() {
                // Restores the default instance's value, EMPTY.
                iv_ = getDefaultInstance().getIv();
                onChanged();
                return this;
            }

            /**
             * False by Java's default, matching the message default.
             */
            private boolean hmac_ ;
            @Override
            public boolean getHmac() {
                return hmac_;
            }
            /**
             * Only true is written or merged, so setting false here is the same as leaving the
             * flag unset.
             */
            public CipherMaterialV2Builder setHmac(boolean value) {
                hmac_ = value;
                onChanged();
                return this;
            }
            public CipherMaterialV2Builder clearHmac() {
                hmac_ = false;
                onChanged();
                return this;
            }

            @Override
            public final CipherMaterialV2Builder setUnknownFields(
                    UnknownFieldSet unknownFields) {
                // Replaces the unknown fields through the base setter's proto3 variant.
                return super.setUnknownFieldsProto3(unknownFields);
            }

            @Override
            public final CipherMaterialV2Builder mergeUnknownFields(
                    UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }

    /**
     * Read-only view over the two byte fields, shared by ServerMaterial and its
     * ServerMaterialBuilder.
     */
    public interface ServerMaterialOrBuilder
            extends MessageOrBuilder {

        /**
         * <code>bytes symCipherDEK = 1;</code>
         */
        ByteString getSymCipherDEK();

        /**
         * <code>bytes asymCipherDEK = 2;</code>
         */
        ByteString getAsymCipherDEK();
    }
    /**
     * Protobuf type {@code ServerMaterial}
     */
    public static final class ServerMaterial extends
            GeneratedMessageV3 implements
            ServerMaterialOrBuilder {
        private static final long serialVersionUID = 0L;

        /**
         * Both fields EMPTY. CipherMaterialV2 returns this when its serverMaterial field is unset.
         */
        private static final ServerMaterial defaultInstance = new ServerMaterial();

        /**
         * Also used by CipherMaterialV2 to read field 2 as a length-prefixed nested message.
         */
        private static final Parser<ServerMaterial> PARSER =
                new AbstractParser<ServerMaterial>() {
                    @Override
                    public ServerMaterial parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new ServerMaterial(input, extensionRegistry);
                    }
                };

        // Use ServerMaterial.newBuilder() to construct.
        private ServerMaterial(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Defaults that stay in place for any field missing from the input.
         */
        private ServerMaterial() {
            symCipherDEK_ = ByteString.EMPTY;
            asymCipherDEK_ = ByteString.EMPTY;
        }

        public static ServerMaterial getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public ServerMaterial getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }
        /**
         * Reads tag 10 (field 1) and tag 18 (field 2), both wire type 2. Other tags are kept as
         * unknown fields, and a repeated tag overwrites the earlier value.
         */
        private ServerMaterial(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownFieldProto3(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            symCipherDEK_ = input.readBytes();
                            break;
                        }
                        case 18: {
                            asymCipherDEK_ = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Carries the partial message so a merging builder can keep what was read.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
            } finally {
                // Runs on both paths, so a partial message still holds its unknown fields.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            // Message type index 1 of the file descriptor, assigned in the outer static block.
            return serverMaterialDescriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds the table to ServerMaterialBuilder, the builder class that reflection searches
            // for accessors.
            return serverMaterialFieldAccessors.ensureFieldAccessorsInitialized(
                    ServerMaterial.class, ServerMaterialBuilder.class);
        }

        public static Parser<ServerMaterial> parser() {
            return PARSER;
        }

        @Override
        public Parser<ServerMaterial> getParserForType() {
            return PARSER;
        }

        /**
         * Field numbers 1 and 2 match tags 10 and 18 in the stream constructor.
         */
        public static final int SYMCIPHERDEK_FIELD_NUMBER = 1;
        private ByteString symCipherDEK_;
        @Override
        public ByteString getSymCipherDEK() {
            return symCipherDEK_;
        }

        public static final int ASYMCIPHERDEK_FIELD_NUMBER = 2;
        private ByteString asymCipherDEK_;
        @Override
        public ByteString getAsymCipherDEK() {
            return asymCipherDEK_;
        }

        /**
         * -1 means not yet checked. With no required fields, the first check caches 1.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes each non-empty field as tag, length and bytes, then the unknown fields.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (!symCipherDEK_.isEmpty()) {
                output.writeBytes(1, symCipherDEK_);
            }
            if (!asymCipherDEK_.isEmpty()) {
                output.writeBytes(2, asymCipherDEK_);
            }
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // Cached after the first call. A 256-byte asymCipherDEK adds 1 + 2 + 256 = 259, since
            // 256 needs a two-byte length.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (!symCipherDEK_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(1, symCipherDEK_);
            }
            if (!asymCipherDEK_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(2, asymCipherDEK_);
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ServerMaterial)) {
                return super.equals(obj);
            }
            ServerMaterial other = (ServerMaterial) obj;
            // Compares both fields byte for byte, plus the unknown fields.
            return getSymCipherDEK().equals(other.getSymCipherDEK())
                    && getAsymCipherDEK().equals(other.getAsymCipherDEK())
                    && unknownFields.equals(other.unknownFields);
        }

        @Override
        public int hashCode() {
            // A cached 0 means not computed, so a true hash of 0 is recomputed on every call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Each field with number n and value hash h steps the hash to 53 * (37 * hash + n) +
            // h, wrapping on overflow.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + SYMCIPHERDEK_FIELD_NUMBER;
            hash = (53 * hash) + getSymCipherDEK().hashCode();
            hash = (37 * hash) + ASYMCIPHERDEK_FIELD_NUMBER;
            hash = (53 * hash) + getAsymCipherDEK().hashCode();
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static ServerMaterial parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static ServerMaterial parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static ServerMaterial parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static ServerMaterial parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static ServerMaterial parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static ServerMaterial parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Stream reads go through parseWithIOException so I/O errors surface as IOException.
         */
        public static ServerMaterial parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }
        public static ServerMaterial parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads a length prefix and then exactly that many bytes. It returns null if the stream is
         * already at its end.
         */
        public static ServerMaterial parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
        }
        public static ServerMaterial parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static ServerMaterial parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }
        public static ServerMaterial parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * The default instance gives an empty builder without merging.
         */
        public static ServerMaterialBuilder newBuilder() { return defaultInstance.toBuilder(); }
        @Override
        public ServerMaterialBuilder newBuilderForType() { return newBuilder(); }
        public static ServerMaterialBuilder newBuilder(ServerMaterial prototype) {
            // Copies the prototype's non-EMPTY fields into a fresh builder.
            return defaultInstance.toBuilder().mergeFromServerMaterial(prototype);
        }
        @Override
        public ServerMaterialBuilder toBuilder() {
            // The default instance has nothing to copy, so the merge is skipped.
            if (this == defaultInstance) {
                return new ServerMaterialBuilder();
            }
            return new ServerMaterialBuilder().mergeFromServerMaterial(this);
        }

        @Override
        protected ServerMaterialBuilder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            // Used when CipherMaterialV2's builder edits this message as a child.
            ServerMaterialBuilder builder = new ServerMaterialBuilder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code ServerMaterial}
         */
        public static final class ServerMaterialBuilder extends
                GeneratedMessageV3.Builder<ServerMaterialBuilder> implements
                ServerMaterialOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return serverMaterialDescriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return serverMaterialFieldAccessors.ensureFieldAccessorsInitialized(
                        ServerMaterial.class, ServerMaterialBuilder.class);
            }

            // Construct using ServerMaterial.newBuilder()
            private ServerMaterialBuilder() {
                maybeForceBuilderInitialization();
            }

            private ServerMaterialBuilder(
                    GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            /**
             * Nothing to create: ServerMaterial has no nested message fields.
             */
            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }

            /**
             * Resets the base state and both fields to EMPTY.
             */
            @Override
            public ServerMaterialBuilder clear() {
                super.clear();
                symCipherDEK_ = ByteString.EMPTY;
                asymCipherDEK_ = ByteString.EMPTY;
                return this;
            }

            @Override
            public ServerMaterialBuilder clone() {
                return super.clone();
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return serverMaterialDescriptor;
            }

            @Override
            public ServerMaterial getDefaultInstanceForType() {
                return ServerMaterial.getDefaultInstance();
            }

            @Override
            public ServerMaterial build() {
                // The initialization check always passes, since no field is required.
                ServerMaterial result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public ServerMaterial buildPartial() {
                // The result shares the builder's immutable ByteString references.
                ServerMaterial result = new ServerMaterial(this);
                result.symCipherDEK_ = symCipherDEK_;
                result.asymCipherDEK_ = asymCipherDEK_;
                // Marks the builder clean so its next change reaches a parent builder, if any.
                onBuilt();
                return result;
            }

            /**
             * These reflective overrides only narrow the return type and defer to the base class.
             */
            @Override
            public ServerMaterialBuilder setField(
                    Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            @Override
            public ServerMaterialBuilder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public ServerMaterialBuilder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public ServerMaterialBuilder setRepeatedField(
                    Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public ServerMaterialBuilder addRepeatedField(
                    Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public ServerMaterialBuilder mergeFrom(Message other) {
                // A ServerMaterial takes the typed merge; other message types use the base
                // reflective merge.
                if (other instanceof ServerMaterial) {
                    return mergeFromServerMaterial((ServerMaterial)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Copies each field of other that is not the EMPTY instance, then appends its unknown
             * fields. A builder holding symCipherDEK=a that merges one holding asymCipherDEK=b
             * ends with both.
             */
            public ServerMaterialBuilder mergeFromServerMaterial(ServerMaterial other) {
                // Merging the shared default instance is a no-op and skips onChanged.
                if (other == ServerMaterial.getDefaultInstance()) return this;
                if (other.getSymCipherDEK() != ByteString.EMPTY) {
                    setSymCipherDEK(other.getSymCipherDEK());
                }
                if (other.getAsymCipherDEK() != ByteString.EMPTY) {
                    setAsymCipherDEK(other.getAsymCipherDEK());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Fields parsed before a failure are merged in the finally block before the error
             * propagates.
             */
            @Override
            public ServerMaterialBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ServerMaterial parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ServerMaterial) e.getUnfinishedMessage();
                    // Rethrows the wrapped IOException if there is one, otherwise the parse error.
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFromServerMaterial(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Starts EMPTY and stays non-null, because the setter rejects null.
             */
            private ByteString symCipherDEK_ = ByteString.EMPTY;
            @Override
            public ByteString getSymCipherDEK() {
                return symCipherDEK_;
            }
            /**
             * Rejects null, stores the reference and calls onChanged so a parent builder sees the
             * edit.
             */
            public ServerMaterialBuilder setSymCipherDEK(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                symCipherDEK_ = value;
                onChanged();
                return this;
            }
            public ServerMaterialBuilder clearSymCipherDEK() {
                // Restores the default instance's value, EMPTY.
                symCipherDEK_ = getDefaultInstance().getSymCipherDEK();
                onChanged();
                return this;
            }

            private ByteString asymCipherDEK_ = ByteString.EMPTY;
            @Override
            public ByteString getAsymCipherDEK() {
                return asymCipherDEK_;
            }
            /**
             * Same rules as setSymCipherDEK: null is rejected, and an empty value is omitted on
             * write.
             */
            public ServerMaterialBuilder setAsymCipherDEK(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                asymCipherDEK_ = value;
                onChanged();
                return this;
            }
            public ServerMaterialBuilder clearAsymCipherDEK() {
                asymCipherDEK_ = getDefaultInstance().getAsymCipherDEK();
                onChanged();
                return this;
            }

            @Override
            public final ServerMaterialBuilder setUnknownFields(
                    UnknownFieldSet unknownFields) {
                // Replaces the unknown fields through the base setter's proto3 variant.
                return super.setUnknownFieldsProto3(unknownFields);
            }

            @Override
            public final ServerMaterialBuilder mergeUnknownFields(
                    UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }


    /**
     * One descriptor and one accessor table per message, assigned once in the static block below.
     * The nested classes read them in getDescriptor and internalGetFieldAccessorTable.
     */
    private static final Descriptors.Descriptor
            cipherMaterialV2Descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            cipherMaterialV2FieldAccessors;
    private static final Descriptors.Descriptor
            clientMaterialDescriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            clientMaterialFieldAccessors;
    private static final Descriptors.Descriptor
            serverMaterialDescriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            serverMaterialFieldAccessors;
    private static final Descriptors.Descriptor
            remoteAttestationDescriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            remoteAttestationFieldAccessors;

    /**
     * Returns the descriptor that the static block's assigner stored.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return fileDescriptor;
    }
    /**
     * Not final because the assigner callback sets it, not the static block directly.
     */
    private static Descriptors.FileDescriptor
            fileDescriptor;

    static {
        // Escaped serialized file descriptor passed unchanged to the protobuf library. It must
        // stay a valid encoding and must agree with the field numbers, types and message order
        // used by the classes above.
        String[] descriptorData = {
                "\n\024AndesCryptoKit.proto\"S\n\016ClientMaterial\022"
                        + "\031\n\021keystoreCipherDEK\030\001 \001(\014\022\023\n\013seCipherDEK"
                        + "\030\002 \001(\014\022\021\n\tsha256DEK\030\003 \001(\014\"=\n\016ServerMaterial"
                        + "\022\024\n\014symCipherDEK\030\001 \001(\014\022\025\n\rasymCipherDEK\030\002"
                        + " \001(\014\"\276\001\n\021RemoteAttestation\022\r\n\005nonce\030\001 \001(\014"
                        + "\022\r\n\005quote\030\002 \001(\014\022\031\n\021pemPckCertificate\030\003 \001"
                        + "(\014\022\016\n\006pckCrl\030\004 \001(\014\022\023\n\013tcbInfoJson\030\005 \001(\014\022"
                        + "\026\n\016qeIdentityJson\030\006 \001(\014\022\021\n\tmrEnclave\030\007 \001"
                        + "(\014\022\020\n\010mrsigner\030\010 \001(\014\022\016\n\006status\030\t \001(\005\"\255\001\n"
                        + "\020CipherMaterialV2\022\'\n\016clientMaterial\030\001 \001"
                        + "(\0132\017.ClientMaterial\022\'\n\016serverMaterial\030\002 "
                        + "\001(\0132\017.ServerMaterial\022-\n\021remoteAttestatio"
                        + "n\030\003 \001(\0132\022.RemoteAttestation\022\n\n\002iv\030\004 \001(\014\022\014"
                        + "\n\004hmac\030\005 \001(\010B-\n\026com.andes.crypto.protoB\023A"
                        + "ndesCryptoKitProtob\006proto3"
        };
        // The library calls this once with the built descriptor. It stores the descriptor in
        // fileDescriptor and returns null, since there are no extensions to register.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    @Override
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        fileDescriptor = root;
                        return null;
                    }
                };
        // The empty array declares that this file depends on no other descriptor files. After this
        // call returns, fileDescriptor is set and getDescriptor can be used below.
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[] {
                        }, assigner);
        // Message types are indexed in declaration order within the descriptor: these calls take 0
        // for ClientMaterial, 1 for ServerMaterial, 2 for RemoteAttestation and 3 for
        // CipherMaterialV2. Reordering the descriptor data would break these indexes.
        cipherMaterialV2Descriptor =
                getDescriptor().getMessageTypes().get(3);
        // Names are the camel-case field names in field order. The table derives accessor names
        // such as getIv and setHmac from them when used reflectively.
        cipherMaterialV2FieldAccessors = new
                GeneratedMessageV3.FieldAccessorTable(
                cipherMaterialV2Descriptor,
                new String[] { "ClientMaterial", "ServerMaterial",
                        "RemoteAttestation", "Iv", "Hmac", });
        // ClientMaterial is message type 0; its three names follow fields 1 to 3.
        clientMaterialDescriptor =
                getDescriptor().getMessageTypes().get(0);
        clientMaterialFieldAccessors = new
                GeneratedMessageV3.FieldAccessorTable(
                clientMaterialDescriptor,
                new String[] { "KeystoreCipherDEK", "SeCipherDEK", "Sha256DEK", });
        // ServerMaterial is message type 1; its two names follow fields 1 and 2.
        serverMaterialDescriptor =
                getDescriptor().getMessageTypes().get(1);
        serverMaterialFieldAccessors = new
                GeneratedMessageV3.FieldAccessorTable(
                serverMaterialDescriptor,
                new String[] { "SymCipherDEK", "AsymCipherDEK", });
        remoteAttestationDescriptor =
                getDescriptor().getMessageTypes().get(2);
        // RemoteAttestation's nine names must follow field numbers 1 to 9 in order, so that each
        // maps to its getter and setter.
        remoteAttestationFieldAccessors = new
                GeneratedMessageV3.FieldAccessorTable(
                remoteAttestationDescriptor,
                new String[] { "Nonce", "Quote", "PemPckCertificate",
                        "PckCrl", "TcbInfoJson", "QeIdentityJson", "MrEnclave", "Mrsigner", "Status", });
    }

}
